/*
 * Turns a no-argument action into a call to startPull that uses the current contents of the text
 * state. Unlike the selection handler, it leaves any downloading flag untouched.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

private class ModelWizardStartPullAction(
    private val text: MutableState<String>,
    private val scope: CoroutineScope,
    private val wizardState: MutableState<ModelWizardState?>,
    private val progress: MutableFloatState,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val url: String,
    private val sizeState: MutableState<Long>,
    private val preferences: SharedPreferences,
    private val tokenState: MutableState<String?>,
    private val fileNames: SnapshotStateList<String>,
    private val folders: SnapshotStateList<String>,
    private val selectedState: MutableState<String>,
    private val showDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank input, either empty or whitespace only such as "  ", returns without calling
        // startPull, so no state changes.
        if (text.value.isBlank()) return
        // text is passed twice: once as the state holder and once as the string it holds at the
        // moment of invocation.
        startPull(
            scope, wizardState, progress, statusState, errorState, url, sizeState, text,
            preferences, tokenState, fileNames, folders, selectedState, showDialogState, text.value
        )
    }
}
