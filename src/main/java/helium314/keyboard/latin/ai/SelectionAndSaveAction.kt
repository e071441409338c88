package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.settings.screens.saveCustomModes

// Selects the model at the given index and closes the picker.
internal class SelectionAndSaveAction(
    private val index: Int,
    private val models: SnapshotStateList<ModelItem>,
    private val context: Context,
    private val selectedIndex: MutableIntState,
    private val isCustom: MutableState<Boolean>,
    private val instruction: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Applies the selection before the picker closes. The index comes from the row's position in
     * the same models list.
     */
    override fun invoke() {
        applySelection(models, context, selectedIndex, isCustom, instruction, index); showDialog.value = false
    }
}

// Replaces one custom voice mode with the edited name and prompt, stores the list and closes the editor.
internal class CustomModeSaveAction(
    private val modes: List<Pair<String, String>>,
    private val index: Int,
    private val modeName: MutableState<String>,
    private val modePrompt: MutableState<String>,
    private val preferences: SharedPreferences,
    private val customModes: MutableState<List<Pair<String, String>>>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The edit goes into a copy of modes, so the passed list is untouched. An index outside modes
     * makes the assignment throw IndexOutOfBoundsException; then nothing is saved and the editor
     * stays open.
     */
    override fun invoke() {
        val c = modes.toMutableList(); c[index] = modeName.value to modePrompt.value; saveCustomModes(preferences, customModes, c); showDialog.value = false
    }
}
