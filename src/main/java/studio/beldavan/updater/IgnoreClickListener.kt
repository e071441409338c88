/*
 * Handles the later button; doing nothing leaves the release to be offered again on the next
 * check.
 */
package studio.beldavan.updater

import android.content.DialogInterface

internal class IgnoreClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The dialog dismisses itself; nothing else to do.
    }
}
