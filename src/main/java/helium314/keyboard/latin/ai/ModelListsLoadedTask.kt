package helium314.keyboard.latin.ai

import android.content.Context
import android.text.method.TextKeyListener
import android.widget.EditText
import helium314.keyboard.R
import helium314.keyboard.latin.AppUpgradeLambda1
import helium314.keyboard.latin.LatinIME

/** Runs one of two model list callbacks, selected by [classId]. */
class ModelListsLoadedTask : Runnable {
    /**
     * Both constructors fill the same fields; only the argument order differs.
     */
    private val items: ArrayList<Any?>
    private val other: Any?
    private val changedFlag: BooleanArray
    private val readyFlag: BooleanArray
    private val extra: ArrayList<*>
    private val names: Array<String>
    private val indices: IntArray
    private val editText: EditText
    private val ime: LatinIME
    private val defaultModel: String
    private val classId: Int

    constructor(list: ArrayList<Any?>, list1: List<*>, zs: BooleanArray, zs1: BooleanArray, list2: ArrayList<*>, ss: Array<String>, intArr: IntArray, o: EditText, ime: LatinIME, s: String) {
        this.classId = 0
        this.items = list
        this.other = list1
        this.changedFlag = zs
        this.readyFlag = zs1
        this.extra = list2
        this.names = ss
        this.indices = intArr
        this.editText = o
        this.ime = ime
        this.defaultModel = s
    }

    constructor(list: ArrayList<Any?>, list1: ArrayList<*>, list2: List<*>, ss: Array<String>, intArr: IntArray, o: EditText, ime: LatinIME, zs: BooleanArray, zs1: BooleanArray, s: String) {
        this.classId = 1
        this.items = list
        this.other = list2
        this.changedFlag = zs
        this.readyFlag = zs1
        this.extra = list1
        this.names = ss
        this.indices = intArr
        this.editText = o
        this.ime = ime
        this.defaultModel = s
    }

    override fun run() {
        if (classId == 0) {
            // Hand both lists combined to the dialog
            val allModels = (items as ArrayList<Any?>) + (other as List<*>)
            // The dialog receives items followed by other, while extra is passed separately.
            SecureApiKeys.showAiInstructionDialogApplyOllamaListToClipboardDialog(extra as ArrayList<*>, names as Array<String?>, indices as IntArray, editText as EditText, ime as LatinIME, defaultModel as String, allModels)
            (changedFlag as BooleanArray)[0] = true
            (readyFlag as BooleanArray)[0] = true
        } else {
            // Drop the entries matched by the filter, then append both lists
            items.removeAll(AppUpgradeLambda1(13))
            // Order after rebuilding is the remaining items, then extra, then other.
            items.addAll(extra as ArrayList<*>)
            items.addAll(other as List<*>)

            // Re-select the current model
            var currentModel = names[0]
            // An empty current name falls back to defaultModel. If both are empty, nothing is
            // re-selected.
            if (currentModel.isEmpty()) currentModel = defaultModel as String

            // Only "ollama:" and "openai:" names are looked up. For any other name, indices[0]
            // keeps its previous value.
            if (currentModel.isNotEmpty() && (currentModel.startsWith("ollama:") || currentModel.startsWith("openai:"))) {
                val freshSize = items.size
                var matched = false
                // The first matching entry wins, thanks to the break.
                for (i in 0 until freshSize) {
                    if ((items[i] as ModelItem).modelValue == currentModel) {
                        matched = true
                        indices[0] = i
                        // A custom preset shows its prompt read-only: no key listener, not
                        // focusable, half opacity.
                        if ((items[i] as ModelItem).isCustomPreset) {
                            // An empty preset prompt shows a placeholder string instead.
                            val presetPrompt = (items[i] as ModelItem).customPrompt.ifEmpty { (ime as Context).getString(R.string.ai_custom_no_prompt) }
                            editText.setText(ime.getString(R.string.ai_custom_prompt_prefix) + presetPrompt)
                            editText.keyListener = null
                            editText.isFocusable = false
                            editText.alpha = 0.5f
                        } else {
                            // Restores typing. Setting focusable-in-touch-mode to true also makes
                            // the view focusable.
                            editText.keyListener = TextKeyListener.getInstance()
                            editText.isFocusableInTouchMode = true
                            editText.alpha = 1.0f
                        }
                        break
                    }
                }
                // -1 is stored when no entry carries the current name, so no stale index survives
                // the rebuild.
                if (!matched) indices[0] = -1
            }

            (changedFlag as BooleanArray)[0] = true
            (readyFlag as BooleanArray)[0] = true
        }
    }
}
