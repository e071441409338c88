/*
 * Runs the same two-step probe as the Ollama check, but against an OpenAI-compatible server. It
 * stops early when neither URL is set and sends the stored API key with each model request. The
 * first URL that lists models fills the caller's list and yields Connected; otherwise Failed
 * carries every URL's error.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.SecureApiKeys

internal suspend fun checkOpenAiCompatConnection(
    prefs: SharedPreferences,
    openAiModels: MutableList<String>,
    onConnectionStatusChange: (ConnectionStatus) -> Unit
) {
    // Probe the primary endpoint, then the fallback if primary is blank, fails or has no models.
    AiServiceSync.cachedOpenAiCompatUrlKey = ""
    // These cache fields are cleared before the blank check, so even the "Set the URL first"
    // return drops the old values.
    AiServiceSync.cachedOpenAiCompatResolvedUrl = ""
    AiServiceSync.cachedOpenAiCompatResolvedExpiry = 0
    // Both URLs use the same normalizer as the Ollama check, but here a missing primary stays
    // blank instead of defaulting.
    val primaryUrl = AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url", "") ?: "")
    val fallbackUrl = AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url_fallback", "") ?: "")
    if (primaryUrl.isBlank() && fallbackUrl.isBlank()) {
        onConnectionStatusChange(ConnectionStatus.Failed("Set the URL first"))
        return
    }
    // The key is read once and sent to both URLs.
    val key = SecureApiKeys.getKey("openai_compat_api_key")
    val errors = mutableListOf<Pair<String, String>>()
    var connected: Pair<String, Collection<String>>? = null
    for ((_, url) in listOf("primary" to primaryUrl, "fallback" to fallbackUrl)) {
        if (url.isBlank()) continue
        try {
            val models = AiServiceSync.fetchOpenAiCompatibleModels(url, key)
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
        openAiModels.clear()
        openAiModels.addAll(models)
        // A reachable URL equal to primaryUrl counts as primary, even if the fallback is identical.
        val lane = if (reachable == primaryUrl) "primary" else "fallback"
        onConnectionStatusChange(ConnectionStatus.Connected("via $lane: $reachable", models.size))
    } else {
        // At least one URL was nonblank here, and each nonblank URL that failed added an error, so
        // the joined text is never empty.
        onConnectionStatusChange(ConnectionStatus.Failed(errors.joinToString("  |  ") { "${it.first}: ${it.second}" }))
    }
}
