package helium314.keyboard.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import helium314.keyboard.latin.LatinIME

/** The voice mode dialog's voice-reply card (onPick, classId 21): closes the dialog and starts the recording, as the VOICE key does. */
class VoiceReplyPickAction(private val prefs: SharedPreferences, private val dialogs: Array<AlertDialog?>, private val ime: LatinIME,
                        private val classId: Int) : (Any?) -> Unit {
    override fun invoke(picked: Any?) {
        dialogs[0]?.dismiss()
        ime.startService(Intent().setClassName(ime, "helium314.keyboard.latin.ai.VoiceRecordingService"))
    }
}
