/*
 * Turns the Boolean outcome of a model deletion into a status text and error flag. A success also
 * calls refreshModels so the lists drop the removed model.
 */
package helium314.keyboard.settings.screens

suspend fun deleteModelResultUpdate(
    ok: Boolean,
    toDelete: String,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    ollamaUrl: String,
    prefs: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    customModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    baseModel: androidx.compose.runtime.MutableState<String>,
) {
    if (ok) {
        statusMessage.value = "Model '$toDelete' deleted"
        statusIsError.value = false
        // Runs only on success. On failure the lists stay as they were and only the error message
        // and flag change.
        refreshModels(
            scope, ollamaUrl, prefs, isLoading,
            baseModels, customModels, baseModel, statusMessage, statusIsError
        )
    } else {
        statusMessage.value = "Error deleting model"
        statusIsError.value = true
    }
}
