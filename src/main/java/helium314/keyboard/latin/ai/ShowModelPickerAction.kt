/*
 * Click handler that builds a model-selection dialog from the current model list and passes the
 * user's choice to a ModelChoiceHandler. Which secondary constructor the caller uses fixes the
 * variant, and the variant decides the list layout and the starting selection. Both paths first
 * check the loaded flag in modelsLoaded[0], so nothing opens while models are still loading. The
 * holder arrays, edit field, selected-index state and shared Boolean state are not touched here;
 * they are handed on to the handler, which receives the user's pick.
 */
package helium314.keyboard.latin.ai

import android.widget.Toast
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableIntState
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.showImePickerDialog

// Opens the model picker. Variant 0 puts a "none" entry first, variant 1 lists only the models.
class ShowModelPickerAction private constructor(
    private val variant: Int,
    private val modelsLoaded: BooleanArray,
    private val ime: LatinIME,
    private val models: ArrayList<ModelItem>,
    private val selectedModelIndex: ParcelableSnapshotMutableIntState,
    private val indexHolder: IntArray,
    private val textHolder: Array<String>,
    private val editText: ImeEditText,
    private val sharedState: MutableState<*>
) : Function0<Unit> {

    /**
     * Selects variant 0. The selected-index state comes fourth in the parameter list, which gives
     * this overload a signature distinct from the other one.
     */
    constructor(
        modelsLoaded: BooleanArray,
        ime: LatinIME,
        models: ArrayList<ModelItem>,
        selectedModelIndex: ParcelableSnapshotMutableIntState,
        indexHolder: IntArray,
        textHolder: Array<String>,
        editText: ImeEditText,
        sharedState: MutableState<*>
    ) : this(0, modelsLoaded, ime, models, selectedModelIndex, indexHolder, textHolder, editText, sharedState)

    /**
     * Selects variant 1. The parameter order is the only thing that separates this overload from
     * the variant 0 constructor: here the selected-index state comes seventh, after the edit
     * field.
     */
    constructor(
        modelsLoaded: BooleanArray,
        ime: LatinIME,
        models: ArrayList<ModelItem>,
        indexHolder: IntArray,
        textHolder: Array<String>,
        editText: ImeEditText,
        selectedModelIndex: ParcelableSnapshotMutableIntState,
        sharedState: MutableState<*>
    ) : this(1, modelsLoaded, ime, models, selectedModelIndex, indexHolder, textHolder, editText, sharedState)

    override fun invoke() {
            // Only element 0 of modelsLoaded is read. While it is false, a short toast is shown
            // instead of the dialog.
            if (!this.modelsLoaded[0]) {
                Toast.makeText(
                    this.ime,
                    this.ime.getString(R.string.ai_loading_models),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (variant == 0) {
                // toList takes a snapshot, so the labels and the handler work from the same list
                // even if models changes while the dialog is open.
                val allItems = this.models.toList()
                // Entry 0 is a localized "none" label, and each model's displayName follows it in
                // list order.
                val pickerLabels = mutableListOf(this.ime.getString(R.string.ai_slot_none))
                pickerLabels.addAll(allItems.map { it.displayName })
                // Entry 0 is "none", so the stored model index is shifted by one
                showImePickerDialog(
                    this.ime,
                    this.ime.getString(R.string.ai_choose_model),
                    pickerLabels.toTypedArray(),
                    if (this.selectedModelIndex.intValue >= 0) this.selectedModelIndex.intValue + 1 else 0,
                    ModelChoiceHandler(
                        this.indexHolder,
                        this.textHolder,
                        this.editText,
                        allItems,
                        this.models,
                        this.ime,
                        this.selectedModelIndex,
                        this.sharedState as MutableState<Boolean>
                    )
                )
            } else {
                // With no models, variant 1 returns silently, with no toast and no dialog.
                if (this.models.isEmpty()) return
                val allItems = this.models.toList()
                // Unlike variant 0, there is no "none" entry, so each label position matches its
                // position in allItems.
                val pickerLabels = allItems.map { it.displayName }.toTypedArray()
                // The preselected entry is always 0, the first model, whatever selectedModelIndex
                // holds. The handler here is built with allItems and models first, so it goes to a
                // different ModelChoiceHandler constructor than in variant 0. sharedState is cast
                // unchecked to MutableState<Boolean>, so the caller must pass a Boolean state.
                showImePickerDialog(
                    this.ime,
                    this.ime.getString(R.string.ai_choose_model),
                    pickerLabels,
                    0,
                    ModelChoiceHandler(
                        allItems,
                        this.models,
                        this.indexHolder,
                        this.textHolder,
                        this.editText,
                        this.ime,
                        this.selectedModelIndex,
                        this.sharedState as MutableState<Boolean>
                    )
                )
            }
        }
}
