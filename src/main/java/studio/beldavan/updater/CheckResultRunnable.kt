/*
 * Finishes a check on the main thread: it clears checking, stores the result, tells a manual
 * caller when nothing new exists, and otherwise opens one update dialog on the current foreground
 * activity.
 */
package studio.beldavan.updater

import android.app.AlertDialog
import android.widget.Toast
import helium314.keyboard.R

internal class CheckResultRunnable(
    private val updater: Updater,
    private val release: Release?,
    private val checkSucceeded: Boolean
) : Runnable {
    override fun run() {
        updater.checking = false
        updater.available = release
        val shown = updater.foreground.get()
        // The toast shows only for a manual check that found no release; checkSucceeded picks
        // between the up-to-date and failed messages.
        if (updater.manualCheck && shown != null && !shown.isFinishing && !shown.isDestroyed && release == null) {
            Toast.makeText(
                shown,
                if (checkSucceeded) R.string.camille_update_current else R.string.camille_update_check_failed,
                Toast.LENGTH_LONG
            ).show()
        }
        // This is reset whether or not a toast showed, so later automatic checks stay silent.
        updater.manualCheck = false
        val visible = updater.foreground.get()
        if (visible == null || visible.isFinishing || visible.isDestroyed) return
        val newer = updater.available
        // An existing dialog is left alone, so a second result never stacks another one.
        if (newer == null || updater.dialog != null) return
        updater.dialog = AlertDialog.Builder(visible)
            .setTitle(R.string.camille_update_title)
            .setMessage(visible.getString(R.string.camille_update_available, newer.version))
            .setPositiveButton(R.string.camille_update_download, DownloadClickListener(visible, newer))
            .setNegativeButton(R.string.camille_update_later, IgnoreClickListener())
            .create()
            .apply { setOnDismissListener(DismissListener(updater)) }
        updater.dialog?.show()
    }
}
