package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs once the Whisper model download finishes (success or failure).
 * Updates status, selects the downloaded model if no model was installed, and refreshes the model list.
 */
internal fun onWhisperModelDownloaded(
    modelId: String,
    error: String?,
    selectedModel: MutableState<String>,
    installedModels: SnapshotStateList<String>,
    statusMessage: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isDownloading: MutableState<Boolean>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
) {
    // This is cleared on both success and failure.
    isDownloading.value = false
    if (error == null) {
        // "Systran/faster-whisper-small" shows as "small downloaded successfully". An id without
        // that prefix is shown whole.
        statusMessage.value = "${modelId.removePrefix("Systran/faster-whisper-")} downloaded successfully"
        statusIsError.value = false

        // Select the downloaded model if it is the first one installed
        if (installedModels.isEmpty()) {
            // installedModels still holds the pre-download list because the refresh below runs
            // later.
            selectedModel.value = modelId
            prefs.edit { putString("whisper_model", modelId) }
        }

        // Refresh model list on the IO dispatcher
        scope.launch(Dispatchers.IO) {
            val models = listWhisperModels(prefs)
            // The list is replaced wholesale with the result of listWhisperModels.
            installedModels.clear()
            installedModels.addAll(models)
        }
    } else {
        statusMessage.value = "Download failed: $error"
        statusIsError.value = true
    }
}
