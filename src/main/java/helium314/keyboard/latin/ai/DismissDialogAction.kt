/*
 * Dismisses the dialog in slot 0 of the shared array when invoked, and does nothing while that
 * slot is null.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog

class DismissDialogAction : Function0<Unit> {
    val classId: Int
    val dialogs: Array<AlertDialog?>

    constructor(dialogs: Array<AlertDialog?>, classId: Int) {
        this.classId = classId
        this.dialogs = dialogs
    }

    override fun invoke() {
        dialogs[0]?.dismiss()
    }
}
