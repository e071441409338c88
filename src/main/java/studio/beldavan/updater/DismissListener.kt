/*
 * Clears updater.dialog on any dismissal, so a later check result can show a new dialog.
 */
package studio.beldavan.updater

import android.content.DialogInterface

internal class DismissListener(
    private val updater: Updater
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        updater.dialog = null
    }
}
