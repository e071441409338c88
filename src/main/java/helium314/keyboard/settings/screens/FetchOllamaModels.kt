/*
 * Fetches model names from an Ollama server and shows them in the Compose lists on Main through
 * updateModelLists. It then requests details for each name, builds ModelItem entries and writes
 * them with the URL to the Ollama cache in preferences. Any exception is reported as a connection
 * failure.
 */
package helium314.keyboard.settings.screens

import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.ModelItem
import helium314.keyboard.latin.ai.SecureApiKeys

suspend fun fetchOllamaModels(
    showLoading: Boolean,
    ollamaUrl: String,
    prefs: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    customModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    baseModel: androidx.compose.runtime.MutableState<String>,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (showLoading) isLoading.value = true
    try {
        val models = AiServiceSync.fetchModelsSplit(ollamaUrl)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            updateModelLists(baseModels, models, customModels, baseModel)
        }
        // Details are fetched one model at a time. If one request throws, the cache write is
        // skipped, but the lists are already updated.
        val apiModels = (models.baseModels + models.customModels).map { name ->
            val details = AiServiceSync.fetchModelDetails(ollamaUrl, name)
            val isCustom = details != null && details.parentModel.isNotBlank()
            // the system prompt is only kept for models derived from a parent model
            val sys = if (isCustom && details != null && details.system.isNotBlank()) details.system else ""
            // For the name llama3 this gives the label llama3 (Ollama) and the id ollama:llama3.
            ModelItem("$name (Ollama)", "ollama:$name", sys, isCustom)
        }
        SecureApiKeys.writeOllamaCache(prefs, ollamaUrl, apiModels)
    } catch (_: Exception) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            reportOllamaError(statusMessage, statusIsError)
        }
    }
    // Runs after both success and a caught exception, so a silent refresh still clears a spinner
    // that was set elsewhere.
    isLoading.value = false
}
