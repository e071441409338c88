package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs once a Whisper model deletion finishes.
 * Updates status and, if the deleted model was selected, selects the first remaining model.
 * Then refreshes the model list on the IO dispatcher.
 */
internal fun onWhisperModelDeleted(
    toDelete: String,
    ok: Boolean,
    selectedModel: MutableState<String>,
    installedModels: SnapshotStateList<String>,
    statusMessage: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
) {
    if (ok) {
        statusMessage.value = "'$toDelete' deleted"
        statusIsError.value = false
        // If the deleted model was the only one listed, the selection and stored preference are
        // left unchanged.
        if (selectedModel.value == toDelete) {
            if (installedModels.size > 1) {
                // The list still contains toDelete at this point. The size check avoids calling
                // first on a list holding only that entry.
                val next = installedModels.first { it != toDelete }
                selectedModel.value = next
                prefs.edit { putString("whisper_model", next) }
            }
        }
        // Refresh the model list on the IO dispatcher
        scope.launch(Dispatchers.IO) {
            val models = listWhisperModels(prefs)
            installedModels.clear()
            installedModels.addAll(models)
        }
    } else {
        // On failure, the selection and model list are not touched.
        statusMessage.value = "Error deleting model"
        statusIsError.value = true
    }
}
