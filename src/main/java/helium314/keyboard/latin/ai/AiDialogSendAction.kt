/*
 * Packs the arguments for one of two deferred actions into a single no-argument function object,
 * and the constructor used sets classId to pick the branch. The first constructor captures an
 * input field, a message list, four parcelable snapshot states, preferences, a handler, the IME
 * and a reply field. Invoking it reads the input, clears the field and passes everything to
 * SecureApiKeys.showAiActionsDialogSendMessage. The second constructor captures a coroutine scope,
 * two strings and several states, and invoking it launches a WhisperModelDownloadJob on the IO
 * dispatcher. The fields are shared between the branches, so what each field holds depends on
 * classId.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Handler
import android.widget.EditText
import helium314.keyboard.settings.screens.WhisperModelDownloadJob
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableIntState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.latin.LatinIME
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs one of two callbacks, selected by [classId]. */
class AiDialogSendAction : () -> Unit {
    /**
     * Each field holds a different argument depending on which constructor ran, so the casts in
     * invoke must match the branch that classId selects.
     */
    private val items: Any?
    private val preferences: Any?
    private val handler: Any?
    private val state: MutableState<*>
    private val state1: Any?
    private val target: Any?
    private val state2: MutableState<*>
    /**
     * The first constructor sets 0 and the second sets 1, and invoke treats any value other than 0
     * as the download branch.
     */
    private val classId: Int
    private val state3: MutableState<*>
    private val extra: Any?
    private val imeOrState: Any?

    constructor(editText: EditText, messages: List<*>, hidden: ParcelableSnapshotMutableState<*>, busy: ParcelableSnapshotMutableState<*>, status: ParcelableSnapshotMutableState<*>, result: ParcelableSnapshotMutableState<*>, preferences: SharedPreferences, handler: Handler, ime: LatinIME, replyEditText: EditText) {
        this.classId = 0
        this.target = editText
        this.items = messages
        this.state = hidden
        this.state1 = busy
        this.state2 = status
        this.state3 = result
        this.preferences = preferences
        this.handler = handler
        this.imeOrState = ime
        this.extra = replyEditText
    }

    /**
     * The fields are filled out of parameter order (s to extra, s1 to items, state to state2), but
     * invoke reads them back so that the job receives s, s1, state, list, state1, state2, state3,
     * state4 and state5 in this constructor's own parameter order.
     */
    constructor(scope: CoroutineScope, s: String, s1: String, state: MutableState<*>, list: SnapshotStateList<*>, state1: MutableState<*>, state2: MutableState<*>, state3: ParcelableSnapshotMutableFloatState, state4: ParcelableSnapshotMutableIntState, state5: MutableState<*>) {
        this.classId = 1
        this.target = scope
        this.items = s1
        this.extra = s
        this.state2 = state
        this.state1 = list
        this.state = state1
        this.state3 = state2
        this.preferences = state3
        this.handler = state4
        this.imeOrState = state5
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                // The text is trimmed before the blank check, so input made only of spaces sends
                // nothing and leaves the field's text in place.
                val input = (target as EditText).text.toString().trim()
                if (input.isNotBlank()) {
                    // The field is cleared before the send call, and the trimmed text goes in as
                    // the last argument, so "  hi " is sent as "hi".
                    target.setText("")
                    SecureApiKeys.showAiActionsDialogSendMessage(items as List<*>, state as ParcelableSnapshotMutableState<*>, state1 as ParcelableSnapshotMutableState<*>, state2 as ParcelableSnapshotMutableState<*>, state3 as ParcelableSnapshotMutableState<*>, preferences as SharedPreferences, handler as Handler, imeOrState as LatinIME, extra as EditText, input)
                }
            }

            else -> (target as CoroutineScope).launch(Dispatchers.IO, block = WhisperModelDownloadJob(extra as String, items as String, state2, state1 as SnapshotStateList<*>, state, state3, preferences as ParcelableSnapshotMutableFloatState, handler as ParcelableSnapshotMutableIntState, imeOrState as MutableState<*>, null, 3) as (suspend CoroutineScope.() -> Unit))
        }
    }
}
