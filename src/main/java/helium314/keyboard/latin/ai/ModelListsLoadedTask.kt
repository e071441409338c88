/*
 * Bundles the state needed to finish loading AI model lists into a Runnable, and the constructor
 * used sets classId to choose the behavior. Branch 0 joins items with the other list and hands the
 * result, with names, indices, the edit text, the IME and the default model, to an instruction
 * dialog in SecureApiKeys. Branch 1 rebuilds items in place, looks for the current model in the
 * new list, stores its position in indices[0] and matches the edit text's editability and text to
 * that entry. Both branches end by setting changedFlag[0] and readyFlag[0] to true, which any
 * other holder of those arrays can observe.
 */
package helium314.keyboard.latin.ai

import android.text.method.TextKeyListener
import android.widget.EditText
import helium314.keyboard.R
import helium314.keyboard.latin.ServerModelEntryPredicate
import helium314.keyboard.latin.LatinIME

/** Runs one of two model list callbacks, selected by [classId]. */
class ModelListsLoadedTask : Runnable {
    /**
     * Branch 1 changes this list in place, so every holder of the same list sees the rebuilt
     * contents.
     */
    private val items: ArrayList<Any?>
    private val other: Any?
    private val changedFlag: BooleanArray
    private val readyFlag: BooleanArray
    private val extra: ArrayList<*>
    /**
     * The names, indices, changedFlag and readyFlag arrays serve as one-element holders: only
     * index 0 is read or written, so each must have at least one element.
     */
    private val names: Array<String>
    private val indices: IntArray
    private val editText: EditText
    private val ime: LatinIME
    private val defaultModel: String
    private val classId: Int

    constructor(items: ArrayList<Any?>, other: List<*>, changedFlag: BooleanArray, readyFlag: BooleanArray, extra: ArrayList<*>, names: Array<String>, indices: IntArray, editText: EditText, ime: LatinIME, defaultModel: String) {
        this.classId = 0
        this.items = items
        this.other = other
        this.changedFlag = changedFlag
        this.readyFlag = readyFlag
        this.extra = extra
        this.names = names
        this.indices = indices
        this.editText = editText
        this.ime = ime
        this.defaultModel = defaultModel
    }

    /**
     * The parameters come in a different order than in the first constructor (extra before other,
     * the flags after ime), but they fill the same fields.
     */
    constructor(items: ArrayList<Any?>, extra: ArrayList<*>, other: List<*>, names: Array<String>, indices: IntArray, editText: EditText, ime: LatinIME, changedFlag: BooleanArray, readyFlag: BooleanArray, defaultModel: String) {
        this.classId = 1
        this.items = items
        this.other = other
        this.changedFlag = changedFlag
        this.readyFlag = readyFlag
        this.extra = extra
        this.names = names
        this.indices = indices
        this.editText = editText
        this.ime = ime
        this.defaultModel = defaultModel
    }

    override fun run() {
        if (classId == 0) {
            // Hand both lists combined to the dialog
            val allModels = items + (other as List<*>)
            SecureApiKeys.showAiInstructionDialogApplyOllamaListToClipboardDialog(extra, names as Array<String?>, indices, editText, ime, defaultModel, allModels)
            changedFlag[0] = true
            readyFlag[0] = true
        } else {
            // Drop the entries matched by the filter, then append both lists
            items.removeAll(ServerModelEntryPredicate(13))
            // After these calls items holds the surviving entries, then extra, then other, and the
            // index stored below counts positions in this order.
            items.addAll(extra)
            items.addAll(other as List<*>)

            // Re-select the current model
            var currentModel = names[0]
            // An empty names[0] falls back to defaultModel, and if both are empty the search is
            // skipped and indices[0] keeps its previous value.
            if (currentModel.isEmpty()) currentModel = defaultModel

            // Only ids starting with "ollama:" or "openai:" are looked up, so other ids leave
            // indices[0] unchanged. Each entry checked before a match is cast to ModelItem.
            if (currentModel.isNotEmpty() && (currentModel.startsWith("ollama:") || currentModel.startsWith("openai:"))) {
                val freshSize = items.size
                var matched = false
                for (i in 0 until freshSize) {
                    if ((items[i] as ModelItem).modelValue == currentModel) {
                        matched = true
                        indices[0] = i
                        // A custom preset shows its prompt after a prefix (a placeholder string
                        // when the prompt is empty), and the field becomes read-only, unfocusable
                        // and half transparent. Any other entry gets key input, touch focus and
                        // full opacity back.
                        if ((items[i] as ModelItem).isCustomPreset) {
                            val presetPrompt = (items[i] as ModelItem).customPrompt.ifEmpty { ime.getString(R.string.ai_custom_no_prompt) }
                            editText.setText(ime.getString(R.string.ai_custom_prompt_prefix) + presetPrompt)
                            editText.keyListener = null
                            editText.isFocusable = false
                            editText.alpha = 0.5f
                        } else {
                            editText.keyListener = TextKeyListener.getInstance()
                            editText.isFocusableInTouchMode = true
                            editText.alpha = 1.0f
                        }
                        // The first match wins, and later entries with the same model value are
                        // never checked.
                        break
                    }
                }
                // With no match, indices[0] becomes -1. For example, a rebuilt list of five
                // entries with no match leaves indices[0] = -1.
                if (!matched) indices[0] = -1
            }

            changedFlag[0] = true
            readyFlag[0] = true
        }
    }
}
