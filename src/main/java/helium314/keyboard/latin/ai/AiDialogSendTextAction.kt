package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Handler
import android.widget.EditText
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.LatinIME

/**
 * Sends text typed in the dialog through sendMessage, together with the captured message list, UI
 * state, preferences, handler and input field. Both classId values make the same call.
 */
class AiDialogSendTextAction(
    val messages: List<*>,
    val hidden: MutableState<*>,
    val busy: MutableState<*>,
    val status: MutableState<*>,
    val result: MutableState<*>,
    val prefs: SharedPreferences,
    val mainHandler: Handler,
    val ime: LatinIME,
    val editText: EditText,
    val classId: Int
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        when (classId) {
            0 -> SecureApiKeys.showAiActionsDialogSendMessage(messages, hidden, busy, status, result, prefs, mainHandler, ime, editText, text)
            else -> SecureApiKeys.showAiActionsDialogSendMessage(messages, hidden, busy, status, result, prefs, mainHandler, ime, editText, text)
        }
    }
}
