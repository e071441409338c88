package helium314.keyboard.latin.ai

import org.json.JSONObject

object AiServiceSync {
    data class ModelsSplit(val baseModels: ArrayList<String>, val customModels: ArrayList<String>)
    data class ModelDetails(val parentModel: String, val system: String, val temperature: Float, val numCtx: Int)
    /**
     * toolCalls stays null for messages without tool calls; attachments defaults to an empty list.
     */
    data class ChatMessage(
        val role: String,
        val content: String,
        val attachments: List<MessageAttachment> = emptyList(),
        val toolCalls: List<AiToolRegistry.ToolCall>? = null,
        val toolCallId: String? = null,
        val toolName: String? = null,
    )
    data class McpRouteEntry(val server: McpRegistry.McpServer, val originalName: String)
    data class WhisperResult(
        val success: Boolean,
        val text: String,
        val httpCode: Int,
        val rawBody: String,
    ) {
        /**
         * Omitting the raw body stores it as an empty string.
         */
        constructor(success: Boolean, text: String, httpCode: Int) : this(success, text, httpCode, "")
    }
    enum class ToolProvider { GEMINI, OPENAI, ANTHROPIC, OLLAMA }
    data class ToolRoundResult(val text: String, val toolCalls: List<AiToolRegistry.ToolCall>, val error: String?)
    data class MessageAttachment(val path: String, val mimeType: String)

    /** Set by the activities at start; SecureApiKeys reads its key store through it. */
    lateinit var appContext: android.content.Context

    /** Cloud models offered in the pickers: (label, model value). The value's prefix picks the provider. */
    val CLOUD_MODELS: List<Pair<String, String>> = listOf(
        "Claude Sonnet 4 (Anthropic)" to "anthropic:claude-sonnet-4-20250514",
        "Claude Haiku 3.5 (Anthropic)" to "anthropic:claude-3-5-haiku-latest",
        "GPT-4o (OpenAI)" to "openai_cloud:gpt-4o",
        "GPT-4o mini (OpenAI)" to "openai_cloud:gpt-4o-mini",
        "Llama 3.3 70B (OpenRouter)" to "openrouter:meta-llama/llama-3.3-70b-instruct",
    )

    // resolved-URL caches (primary/fallback); the connection checks reset them
    @Volatile var cachedOllamaUrlKey = ""
    @Volatile var cachedOllamaResolvedUrl = ""
    @Volatile var cachedOllamaResolvedExpiry = 0L
    @Volatile var cachedOpenAiCompatUrlKey = ""
    @Volatile var cachedOpenAiCompatResolvedUrl = ""
    @Volatile var cachedOpenAiCompatResolvedExpiry = 0L

    /** Base/custom split of an Ollama server's models, per URL; cleared after a pull or create. */
    val customModelCache = java.util.concurrent.ConcurrentHashMap<String, ModelsSplit>()

    /** Trims, drops trailing slashes and adds http:// when no scheme is given; blank stays blank. */
    fun normalizeOllamaUrl(url: String): String {
        val u = url.trim().trimEnd('/')
        return if (u.isBlank() || u.contains("://")) u else "http://$u"
    }

    /** Reads a response body, at most [limit] characters. */
    fun readBounded(input: java.io.InputStream, limit: Int = 1 shl 20): String {
        val reader = input.bufferedReader()
        val buf = CharArray(8192)
        val sb = StringBuilder()
        while (sb.length < limit) {
            val n = reader.read(buf, 0, minOf(buf.size, limit - sb.length))
            if (n < 0) break
            sb.append(buf, 0, n)
        }
        return sb.toString()
    }

    private fun http(method: String, url: String, body: JSONObject? = null, key: String? = null): String {
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            if (!key.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $key")
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw java.io.IOException("HTTP $code" + (conn.errorStream?.let { ": " + readBounded(it, 500) } ?: ""))
            return conn.inputStream.use { readBounded(it) }
        } finally {
            conn.disconnect()
        }
    }

    /** GET /api/tags: the names of the server's models. Throws when the server can't be reached. */
    fun fetchOllamaModels(url: String): List<String> {
        val models = JSONObject(http("GET", "${normalizeOllamaUrl(url)}/api/tags")).optJSONArray("models") ?: return emptyList()
        return (0 until models.length()).map { models.getJSONObject(it).getString("name") }
    }

    /** GET /v1/models of an OpenAI-compatible server, with the key as Bearer token when given. */
    fun fetchOpenAiCompatibleModels(url: String, key: String?): List<String> {
        val data = JSONObject(http("GET", "${normalizeOllamaUrl(url)}/v1/models", key = key)).optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).map { data.getJSONObject(it).getString("id") }
    }

    /** POST /api/show: parent model, system prompt and the temperature/num_ctx parameters; null on failure. */
    fun fetchModelDetails(url: String, name: String): ModelDetails? = try {
        val o = JSONObject(http("POST", "${normalizeOllamaUrl(url)}/api/show", JSONObject().put("name", name)))
        val params = o.optString("parameters").lines().associate { line ->
            line.trim().substringBefore(' ') to line.trim().substringAfter(' ').trim().trim('"')
        }
        ModelDetails(
            o.optJSONObject("details")?.optString("parent_model").orEmpty(), o.optString("system"),
            params["temperature"]?.toFloatOrNull() ?: 0.8f, params["num_ctx"]?.toIntOrNull() ?: 2048,
        )
    } catch (e: Exception) {
        null
    }

    /** The server's models split into base models and custom models (those with a parent model). */
    fun fetchModelsSplit(url: String): ModelsSplit = customModelCache.getOrPut(normalizeOllamaUrl(url)) {
        val split = ModelsSplit(ArrayList(), ArrayList())
        for (name in fetchOllamaModels(url)) {
            if (fetchModelDetails(url, name)?.parentModel.isNullOrBlank()) split.baseModels.add(name)
            else split.customModels.add(name)
        }
        split
    }

    /** DELETE /api/delete; true when the server removed the model. */
    fun deleteModel(url: String, name: String): Boolean = try {
        http("DELETE", "${normalizeOllamaUrl(url)}/api/delete", JSONObject().put("name", name))
        customModelCache.clear()
        true
    } catch (e: Exception) {
        false
    }
}
