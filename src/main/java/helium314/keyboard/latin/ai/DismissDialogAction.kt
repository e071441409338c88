package helium314.keyboard.latin.ai

import android.app.AlertDialog

class DismissDialogAction : Function0<Unit> {
    val classId: Int
    val `$providerNameList`: Array<AlertDialog?>

    constructor(`$providerNameList`: Array<AlertDialog?>, classId: Int) {
        this.classId = classId
        this.`$providerNameList` = `$providerNameList`
    }

    override fun invoke() {
        // Only slot 0 is closed. If it is null, nothing happens.
        `$providerNameList`[0]?.dismiss()
    }
}
