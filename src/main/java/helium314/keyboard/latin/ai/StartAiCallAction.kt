/*
 * Holds the edit field, model list, source text, completion callback, text holder, preferences and
 * Boolean state for one request. When invoked, it hands all of them to
 * SecureApiKeys.startClipboardAiCall. The variant is only read at invoke time, and it changes
 * nothing except the final Boolean argument.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.LatinIME

// Starts the clipboard AI call; variant 0 passes false, any other variant passes true.
class StartAiCallAction(
    private val editText: ImeEditText,
    private val ime: LatinIME,
    private val models: ArrayList<ModelItem>,
    private val text: String,
    private val onDone: Function0<Unit>,
    private val textHolder: Array<String>,
    private val preferences: SharedPreferences,
    private val state: MutableState<Boolean>,
    private val variant: Int
) : Function0<Unit> {
    override fun invoke() {
        // Any nonzero variant, for example 1 or -1, takes this branch; only exactly 0 ends up in
        // the false branch.
        if (this.variant != 0) {
            SecureApiKeys.startClipboardAiCall(
                this.editText,
                this.ime,
                this.models,
                this.text,
                this.onDone,
                this.textHolder,
                this.preferences,
                this.state,
                true
            )
        } else {
            SecureApiKeys.startClipboardAiCall(
                this.editText,
                this.ime,
                this.models,
                this.text,
                this.onDone,
                this.textHolder,
                this.preferences,
                this.state,
                false
            )
        }
    }
}
