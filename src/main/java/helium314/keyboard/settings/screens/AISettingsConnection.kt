/*
 * Probes an OpenAI-compatible or Ollama server for its model list and reports progress through
 * Compose state that the caller owns. Each function first sets Connecting, then runs the fetch on
 * the IO dispatcher. On success it replaces the caller's model list and sets Connected with the
 * model count. It sets Failed when the list is empty or any step throws. Both are suspend
 * functions and must be called from a coroutine.
 */
package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.SecureApiKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.isBlank

internal suspend fun checkOpenAiCompatibleConnection(url: String, connectionStatus: MutableState<ConnectionStatus>, openAiModels: SnapshotStateList<String>) {
    // A blank URL returns before any state changes, so the previous status and model list stay as
    // they were.
    if (url.isBlank()) return
    connectionStatus.value = ConnectionStatus.Connecting
    withContext(Dispatchers.IO) {
        try {
            // The key is read inside the try, so an exception here is reported as a Failed status
            // rather than propagating.
            val key = SecureApiKeys.getKey("openai_compat_api_key")
            val models = AiServiceSync.fetchOpenAiCompatibleModels(url, key)
            // The list is cleared only after the fetch returns, so a throwing fetch leaves the
            // earlier models in place.
            openAiModels.clear()
            openAiModels.addAll(models)
            // For example, three models give Connected(null, 3), while zero models give Failed
            // after the list has already been emptied.
            connectionStatus.value = if (models.isNotEmpty()) ConnectionStatus.Connected(null, models.size)
            else ConnectionStatus.Failed("No models found")
        } catch (e: Exception) {
            connectionStatus.value = ConnectionStatus.Failed(e.message ?: "Unknown error")
        }
    }
}

// The default local Ollama address is not probed automatically
internal suspend fun checkOllamaConnection(url: String, connectionStatus: MutableState<ConnectionStatus>, ollamaModels: SnapshotStateList<String>) {
    if (url.isBlank() || url == "http://localhost:11434") return
    connectionStatus.value = ConnectionStatus.Connecting
    withContext(Dispatchers.IO) {
        try {
            // No stored key is read for Ollama; only the URL is passed to the fetch.
            val models = AiServiceSync.fetchOllamaModels(url)
            ollamaModels.clear()
            ollamaModels.addAll(models)
            connectionStatus.value = if (models.isNotEmpty()) ConnectionStatus.Connected(null, models.size)
            else ConnectionStatus.Failed("No models found")
        } catch (e: Exception) {
            connectionStatus.value = ConnectionStatus.Failed(e.message ?: "Unknown error")
        }
    }
}
