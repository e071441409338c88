package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Handler
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableState
import helium314.keyboard.latin.LatinIME
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The names of several fields do not match their types. busy is a snapshot state,
 * prefs holds the SharedPreferences, and handler holds a Handler.
 */
class MicToggleAction : Function0<Unit> {
    val messages: List<*>
    val hidden: ParcelableSnapshotMutableState<*>
    val busy: ParcelableSnapshotMutableState<*>
    val status: ParcelableSnapshotMutableState<*>
    val result: ParcelableSnapshotMutableState<*>
    val prefs: SharedPreferences
    val handler: Handler
    val ime: LatinIME
    val editText: ImeEditText
    val prompt: String
    val recognizerRef: ObjectRef<*>
    val listening: ParcelableSnapshotMutableState<*>
    // selects which body runs in invoke
    val classId: Int

    constructor(messages: List<*>, hidden: ParcelableSnapshotMutableState<*>, busy: ParcelableSnapshotMutableState<*>, status: ParcelableSnapshotMutableState<*>, result: ParcelableSnapshotMutableState<*>, prefs: SharedPreferences, handler: Handler, ime: LatinIME, editText: ImeEditText, prompt: String, recognizerRef: ObjectRef<*>, listening: ParcelableSnapshotMutableState<*>, classId: Int) {
        this.messages = messages
        this.hidden = hidden
        this.busy = busy
        this.status = status
        this.result = result
        this.prefs = prefs
        this.handler = handler
        this.ime = ime
        this.editText = editText
        this.prompt = prompt
        this.recognizerRef = recognizerRef
        this.listening = listening
        this.classId = classId
    }

    /**
     * Both branches pass identical arguments. The only difference is the selector, 0 or 1, given
     * to AiDialogSendTextAction, which picks the body that lambda runs.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                // A new AiDialogSendTextAction is built on every call, so no instance is shared between
                // invocations.
                val value = AiDialogSendTextAction(messages, hidden, busy, status, result, prefs, handler, ime, editText, 0)
                SecureApiKeys.showAiActionsDialogToggleVoice(prompt, recognizerRef, listening, handler, ime, status, prefs, value)
            }
            else -> {
                val value = AiDialogSendTextAction(messages, hidden, busy, status, result, prefs, handler, ime, editText, 1)
                SecureApiKeys.showAiActionsDialogToggleVoice(prompt, recognizerRef, listening, handler, ime, status, prefs, value)
            }
        }
    }
}
