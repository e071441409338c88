/*
 * Deletes a named model from the Ollama server at the given URL. It then switches to the main
 * dispatcher so that deleteModelResultUpdate can report the outcome and, on success, refresh the
 * model lists.
 */
package helium314.keyboard.settings.screens

suspend fun deleteModelAndReport(
    ollamaUrl: String,
    toDelete: String,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    customModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    baseModel: androidx.compose.runtime.MutableState<String>,
) {
    val ok = helium314.keyboard.latin.ai.AiServiceSync.deleteModel(ollamaUrl, toDelete)
    // The status and list holders are Compose snapshot state, so the result is applied on Main
    // rather than on the caller's dispatcher.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        deleteModelResultUpdate(
            ok, toDelete, statusMessage, statusIsError, scope, ollamaUrl,
            prefs, isLoading, baseModels, customModels, baseModel,
        )
    }
}
