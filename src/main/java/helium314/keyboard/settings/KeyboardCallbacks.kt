package helium314.keyboard.settings

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Handler
import android.widget.EditText
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.ai.AiDialogAction
import helium314.keyboard.latin.ai.ModelItem

/** onChunk of the AI Actions request: the text so far goes to the result, the status line clears. */
class AiActionsChunkUpdate(
    private val handler: Handler, private val result: MutableState<*>, private val status: MutableState<*>, private val id: Int,
) : (String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(text: String) {
        handler.post { (result as MutableState<String>).value = text; (status as MutableState<String>).value = "" }
    }
}

/** Save of the clipboard instruction setup: AiDialogAction's save under the instruction's keys. */
class ClipboardInstructionSave(
    private val prefs: SharedPreferences, private val chosen: Array<String>, private val models: ArrayList<ModelItem>,
    private val prompt: EditText, private val dialogs: Array<AlertDialog?>, private val id: Int,
) : () -> Unit {
    override fun invoke() =
        AiDialogAction(prefs, chosen, models, "ai_instruction_model", "ai_instruction_label", "ai_instruction", prompt, dialogs).invoke()
}
