/*
 * Asks the stored primary and then the fallback Ollama URL for its models, and stops at the first
 * one that lists any. On success it replaces the caller's model list and reports Connected with
 * the URL and model count. Otherwise it reports Failed with each URL's error.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import helium314.keyboard.latin.ai.AiServiceSync

internal suspend fun checkOllamaConnection(
    prefs: SharedPreferences,
    ollamaModels: MutableList<String>,
    onConnectionStatusChange: (ConnectionStatus) -> Unit
) {
    // Reset any stale reachability cache, then probe primary first and fall back to the
    // fallback URL if primary is blank, fails or has no models.
    AiServiceSync.cachedOllamaUrlKey = ""
    AiServiceSync.cachedOllamaResolvedUrl = ""
    AiServiceSync.cachedOllamaResolvedExpiry = 0
    // A missing or null preference falls back to localhost on port 11434.
    val primaryUrl = AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url", "http://localhost:11434") ?: "http://localhost:11434")
    val fallbackUrl = AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url_fallback", "") ?: "")
    val errors = mutableListOf<Pair<String, String>>()
    var connected: Pair<String, Collection<String>>? = null
    // The label in each pair is ignored, and the lane is worked out later by comparing with
    // primaryUrl.
    for ((_, url) in listOf("primary" to primaryUrl, "fallback" to fallbackUrl)) {
        if (url.isBlank()) continue
        try {
            val models = AiServiceSync.fetchOllamaModels(url)
            if (models.isEmpty()) errors.add(url to "no models")
            else { connected = url to models; break }
        } catch (e: Exception) {
            errors.add(url to (e.message ?: "unknown error"))
        }
    }
    val result = connected
    if (result != null) {
        val (reachable, models) = result
        // The list only changes on success, so a failed check keeps the old entries.
        ollamaModels.clear()
        ollamaModels.addAll(models)
        val lane = if (reachable == primaryUrl) "primary" else "fallback"
        onConnectionStatusChange(ConnectionStatus.Connected("via $lane: $reachable", models.size))
    } else {
        // If both URLs are blank, errors stays empty and the detail is "No URL configured". Two
        // failures read like "A: timeout  |  B: no models".
        val detail = errors.takeIf { it.isNotEmpty() }?.joinToString("  |  ") { "${it.first}: ${it.second}" } ?: "No URL configured"
        onConnectionStatusChange(ConnectionStatus.Failed(detail))
    }
}
