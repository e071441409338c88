/*
 * Starts a background connection check for a local model server: it reports Connecting at once,
 * then launches the matching check on the IO dispatcher, passing it the shared model list and the
 * status callback.
 */
package helium314.keyboard.settings.screens

import kotlinx.coroutines.launch

class LocalModelActions(
    private val onStatusChanged: (ConnectionStatus) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val preferences: android.content.SharedPreferences,
    private val models: MutableList<String>,
    private val kind: Int,
) {
    fun run() {
        // Reported before launching, so the status reads Connecting while the check is still
        // queued on the IO dispatcher.
        onStatusChanged(ConnectionStatus.Connecting)
        // kind 0 checks the Ollama server, any other value the OpenAI-compatible server.
        if (kind == 0) {
            scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                checkOllamaConnection(preferences, models, onStatusChanged)
            }
        } else {
            scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                checkOpenAiCompatConnection(preferences, models, onStatusChanged)
            }
        }
    }
}
