/*
 * Turns an index picked in a model list into shared selection state: a Compose int state,
 * one-element index and value holders, a flag for showing the custom prompt, and the enabled or
 * read-only look of the prompt EditText. The instance is itself the `(Int) -> Unit` callback.
 * Which public constructor is called fixes how the index is read. Each pick is resolved by
 * matching modelValue against customPresets, so the stored index refers to that list.
 */
package helium314.keyboard.latin.ai

import android.text.method.TextKeyListener
import android.widget.EditText
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME

// Variant 0 indexes the model list directly; variant 1 treats index 0 as "no model selected".
class ModelChoiceHandler private constructor(
    private val variant: Int,
    private val modelList: List<ModelItem>,
    private val customPresets: ArrayList<ModelItem>,
    private val selectedIndexHolder: IntArray,
    private val selectedModelValue: Array<String>,
    private val promptInput: EditText,
    private val context: LatinIME,
    private val selectedModelIndex: MutableIntState,
    private val showCustomPrompt: MutableState<Boolean>
) : (Int) -> Unit {

    /**
     * Creates variant 0, where the index maps straight into modelList; the two public constructors
     * differ only in parameter order.
     */
    constructor(
        modelList: List<ModelItem>,
        customPresets: ArrayList<ModelItem>,
        selectedIndexHolder: IntArray,
        selectedModelValue: Array<String>,
        promptInput: EditText,
        context: LatinIME,
        selectedModelIndex: MutableIntState,
        showCustomPrompt: MutableState<Boolean>
    ) : this(
        0, modelList, customPresets, selectedIndexHolder, selectedModelValue, promptInput, context,
        selectedModelIndex, showCustomPrompt
    )

    /**
     * Creates variant 1, where selectedIndexHolder comes first in the parameters, so the two
     * overloads resolve apart.
     */
    constructor(
        selectedIndexHolder: IntArray,
        selectedModelValue: Array<String>,
        promptInput: EditText,
        modelList: List<ModelItem>,
        customPresets: ArrayList<ModelItem>,
        context: LatinIME,
        selectedModelIndex: MutableIntState,
        showCustomPrompt: MutableState<Boolean>
    ) : this(
        1, modelList, customPresets, selectedIndexHolder, selectedModelValue, promptInput, context,
        selectedModelIndex, showCustomPrompt
    )

    /**
     * In variant 1, index 3 selects modelList[2] and index 0 clears the selection; an index
     * outside the list throws from the list lookup.
     */
    override fun invoke(index: Int) {
        if (variant == 0) {
            selectModel(modelList[index])
        } else if (index != 0) {
            selectModel(modelList[index - 1])
        } else {
            // -1 marks "nothing selected" in both the Compose state and the holder array.
            selectedModelIndex.intValue = -1
            selectedIndexHolder[0] = -1
            selectedModelValue[0] = ""
            showCustomPrompt.value = false
            promptInput.setText("")
            // Restores a normal editable field, undoing the read-only setup from selectModel.
            promptInput.setKeyListener(TextKeyListener.getInstance())
            promptInput.setFocusableInTouchMode(true)
            promptInput.alpha = 1.0f
        }
    }

    private fun selectModel(selectedItem: ModelItem) {
        // indexOfFirst gives -1 when no preset shares this modelValue, and then nothing below
        // changes.
        val customPresetIndex = customPresets.indexOfFirst {
            it.modelValue == selectedItem.modelValue
        }
        if (customPresetIndex >= 0) {
            // The stored index is a position in customPresets, not in modelList.
            selectedModelIndex.intValue = customPresetIndex
            selectedIndexHolder[0] = customPresetIndex
            selectedModelValue[0] = selectedItem.modelValue
            val customPreset = customPresets[customPresetIndex]
            showCustomPrompt.value = customPreset.isCustomPreset

            if (customPreset.isCustomPreset) {
                // An empty customPrompt falls back to a localized placeholder, so the label never
                // stands alone.
                val rawConversationPrompt = customPreset.customPrompt.takeIf { it.isNotEmpty() }
                    ?: context.getString(R.string.ai_custom_no_prompt)
                val label = context.getString(R.string.ai_custom_prompt_prefix)
                promptInput.setText("$label$rawConversationPrompt")
                // Removing the key listener and focus makes the field read-only, and 0.5 alpha
                // dims it.
                promptInput.setKeyListener(null)
                promptInput.setFocusable(false)
                promptInput.alpha = 0.5f
            } else {
                promptInput.setText("")
                promptInput.setKeyListener(android.text.method.TextKeyListener.getInstance())
                promptInput.setFocusableInTouchMode(true)
                promptInput.alpha = 1.0f
            }
        }
    }
}
