/*
 * Fetches an Ollama model's capabilities from /api/show once per model and caches them in the
 * shared AiServiceSync cache, then notifies the UI on the main thread.
 */
package helium314.keyboard.latin.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ChatViewModel.queryOllamaCapabilities(model: String) {
    val baseUrl = AiServiceSync.resolveOllamaBaseUrl(prefs)
    // Without a resolved base URL, no request is made.
    if (baseUrl.isBlank()) return
    val cache = AiServiceSync.ollamaCapabilityCache
    // query the model capabilities only if they are not cached yet
    val caps = cache[model] ?: run {
        var conn: java.net.HttpURLConnection? = null
        try {
            conn = java.net.URL("$baseUrl/api/show").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            val body = JSONObject().apply { put("name", model) }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // This return exits the whole function, not just run, and finally still disconnects;
            // nothing is cached, so a later call retries.
            if (conn.responseCode != java.net.HttpURLConnection.HTTP_OK) return
            val json = JSONObject(AiServiceSync.readBounded(conn.inputStream))
            val arr = json.optJSONArray("capabilities") ?: return
            val set = mutableSetOf<String>()
            // Lowercases the names and skips blank ones, so ["Completion","","Vision"] becomes
            // {completion, vision}.
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { set.add(it.lowercase()) }
            cache[model] = set
            set
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
    // Cached and freshly fetched results both flip the toggle, so observers see a change even when
    // the set is unchanged.
    if (caps != null) withContext(Dispatchers.Main) { isOllamaThinking = false; ollamaCapabilitiesChanged = !ollamaCapabilitiesChanged }
}
