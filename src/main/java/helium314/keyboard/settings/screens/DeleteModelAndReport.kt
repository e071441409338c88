package helium314.keyboard.settings.screens

import helium314.keyboard.latin.ai.ModelItem

suspend fun deleteModelAndReport(
    ollamaUrl: String,
    toDelete: String,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<ModelItem>,
    customModels: androidx.compose.runtime.snapshots.SnapshotStateList<ModelItem>,
    baseModel: androidx.compose.runtime.MutableState<ModelItem?>,
) {
    // The delete request runs on the caller's dispatcher. Only the result handling below moves to
    // Main, because it writes Compose state.
    val ok = helium314.keyboard.latin.ai.AiServiceSync.deleteModel(ollamaUrl, toDelete)
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        deleteModelResultUpdate(
            ok, toDelete, statusMessage, statusIsError, scope, ollamaUrl,
            prefs, isLoading, baseModels, customModels, baseModel,
        )
    }
}
