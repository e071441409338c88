package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.LatinIME
import kotlin.jvm.internal.Ref

/** The send button of the reply row: AiDialogButtonActions class 0. */
fun AiDialogReplyAction(editText: ImeEditText, messages: List<*>, hidden: MutableState<*>, busy: MutableState<*>, error: MutableState<*>,
                        result: MutableState<*>, prefs: SharedPreferences, handler: Handler, ime: LatinIME): () -> Unit {
    val action = AiDialogButtonActions(editText, messages, hidden, busy, error, result, prefs, handler, ime)
    return { action() }
}

/** The mic buttons: MicToggleAction, class 0 in the input row, 1 in the reply row. */
fun AiDialogClickAction(messages: List<*>, hidden: MutableState<*>, busy: MutableState<*>, error: MutableState<*>, result: MutableState<*>,
                        prefs: SharedPreferences, handler: Handler, ime: LatinIME, editText: ImeEditText, prompt: String,
                        recognizerRef: Ref.ObjectRef<*>, listening: MutableState<*>, inputRow: Boolean) =
    MicToggleAction(messages, hidden, busy, error, result, prefs, handler, ime, editText, prompt, recognizerRef, listening, if (inputRow) 0 else 1)

/** The AI Actions model picker: ModelChoiceHandler's choice, kept as the tool model (ai_mcp_model). */
class McpModelChoiceHandler(
    private val shown: List<ModelItem>, private val models: ArrayList<ModelItem>, private val indexHolder: IntArray, private val valueHolder: Array<String>,
    private val editText: ImeEditText, private val ime: LatinIME, private val prefs: SharedPreferences, private val selectedIndex: MutableIntState,
    private val customState: MutableState<*>,
) : (Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int) {
        ModelChoiceHandler(shown, models, indexHolder, valueHolder, editText, ime, selectedIndex, customState as MutableState<Boolean>).invoke(index)
        prefs.edit().putString("ai_mcp_model", valueHolder[0]).apply()
    }
}

/** Save of a slot: AiDialogAction's save under the slot's model, label and prompt keys. */
@Suppress("UNCHECKED_CAST")
fun AiSlotSaveAction(prefs: SharedPreferences, chosen: Array<String?>, models: ArrayList<*>, modelKey: String, labelKey: String,
                     promptKey: String, prompt: ImeEditText, dialogs: Array<android.app.AlertDialog?>) =
    AiDialogAction(prefs, chosen as Array<String>, models as ArrayList<ModelItem>, modelKey, labelKey, promptKey, prompt, dialogs)

/** The process-text screen's stages (ExecuteCommandAction class 2 moves to the result). */
enum class ProcessStage { INPUT, RESULT }
