package helium314.keyboard.settings.screens

import kotlinx.coroutines.launch

class LocalModelActions(
    private val onStatusChanged: (ConnectionStatus) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val preferences: android.content.SharedPreferences,
    private val models: List<String>,
    private val kind: Int,
) {
    fun run() {
        // Set before launching, so Connecting shows before any IO work starts.
        onStatusChanged(ConnectionStatus.Connecting)
        // kind 0 passes models before the callback; any other value passes the callback first.
        if (kind == 0) {
            // Runs off the main thread and is cancelled with scope.
            scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                LocalModelLoader(preferences, models, onStatusChanged)
            }
        } else {
            scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                LocalModelLoader(preferences, onStatusChanged, models)
            }
        }
    }
}
