/*
 * Clears the pull progress once a model download ends, then either reports success, empties the
 * custom-name field and reloads the model lists through refreshModels, or reports the error in
 * both the status line and the dialog state. Results go out only through the passed Compose
 * states.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/**
 * Updates the wizard state after a model pull ended; [error] is null on success.
 */
internal fun onPullFinished(
    error: String?,
    name: String,
    isPulling: MutableState<Boolean>,
    pullStatus: MutableState<String>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    pullModelCustomName: MutableState<String>,
    scope: CoroutineScope,
    ollamaUrl: String,
    prefs: SharedPreferences,
    isLoading: MutableState<Boolean>,
    baseModels: SnapshotStateList<String>,
    customModels: SnapshotStateList<String>,
    baseModel: MutableState<String>,
    pullErrorDialog: MutableState<String?>,
) {
    // Reset on both paths, so the wizard leaves its pulling state even after a failure.
    isPulling.value = false
    pullStatus.value = ""
    if (error == null) {
        statusMessage.value = "Model '$name' downloaded successfully"
        statusIsError.value = false
        pullModelCustomName.value = ""
        refreshModels(scope, ollamaUrl, prefs, isLoading, baseModels, customModels, baseModel, statusMessage, statusIsError)
    } else {
        statusMessage.value = "Error downloading model: $error"
        statusIsError.value = true
        // Keeps the raw error text, without the status-line prefix, for the dialog.
        pullErrorDialog.value = error
    }
}
