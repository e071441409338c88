/*
 * Turns a selection callback that receives a pair of strings into a call to startPull. It forwards
 * the wizard's Compose state holders, scope, url and preferences as held. Before that call it
 * clears the downloading flag.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

private class ModelWizardSelectionHandler(
    private val downloading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val wizardState: MutableState<ModelWizardState?>,
    private val progress: MutableFloatState,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val url: String,
    private val sizeState: MutableState<Long>,
    private val text: MutableState<String>,
    private val preferences: SharedPreferences,
    private val tokenState: MutableState<String?>,
    private val fileNames: SnapshotStateList<String>,
    private val folders: SnapshotStateList<String>,
    private val selectedState: MutableState<String>,
    private val showDialogState: MutableState<Boolean>,
) : (Pair<String, String>) -> Unit {
    /**
     * Only the second element of the pair reaches startPull, and the first is ignored, so
     * selecting ("a", "b") starts the pull with "b".
     */
    override fun invoke(selected: Pair<String, String>) {
        // The flag is cleared before startPull is called, so it already reads false when startPull
        // runs.
        downloading.value = false
        startPull(
            scope, wizardState, progress, statusState, errorState, url, sizeState, text, preferences,
            tokenState, fileNames, folders, selectedState, showDialogState, selected.second
        )
    }
}
