/*
 * Wraps the keyboard's AI network calls in blocking requests over HttpURLConnection. These cover
 * listing, inspecting and deleting Ollama models, listing OpenAI-compatible models, streaming
 * OpenAI-style chat, one-shot Gemini chat, a short tool-calling loop against the local servers,
 * and Whisper audio uploads. Plain helper requests go through http, which throws on a non-2xx
 * status. The chat entry points instead turn failures into bracketed text through
 * friendlyHttpError or friendlyNetworkError and deliver it to callbacks, with a cancel reported as
 * onError(""). Shared state lives in this object: customModelCache keyed by normalized URL,
 * ollamaCapabilityCache read by isVisionCapable, and the volatile resolved-URL fields.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AiServiceSync {
    /**
     * Filled by fetchModelsSplit and stored in customModelCache, so the two mutable lists are
     * shared by every caller that gets the cached split.
     */
    data class ModelsSplit(val baseModels: ArrayList<String>, val customModels: ArrayList<String>)
    /**
     * Built by fetchModelDetails, which substitutes 0.8 and 2048 when the server's parameters omit
     * temperature or num_ctx.
     */
    data class ModelDetails(val parentModel: String, val system: String, val temperature: Float, val numCtx: Int)
    /**
     * Attachments hold file paths, not bytes: each request builder reads and base64-encodes the
     * file when it builds the request, so the file must still exist at that moment.
     */
    data class ChatMessage(
        val role: String,
        val content: String,
        val attachments: List<MessageAttachment> = emptyList(),
        val toolCalls: List<AiToolRegistry.ToolCall>? = null,
        val toolCallId: String? = null,
        val toolName: String? = null,
    )
    /**
     * Pairs an MCP server with a tool name as that server knows it.
     */
    data class McpRouteEntry(val server: McpRegistry.McpServer, val originalName: String)
    /**
     * httpCode 0 means no HTTP status was obtained (an IOException). rawBody then holds the
     * exception text; otherwise it holds the response body.
     */
    data class WhisperResult(
        val success: Boolean,
        val text: String,
        val httpCode: Int,
        val rawBody: String,
    ) {
        /**
         * Used for the placeholder result in transcribeWithWhisper before any server has been
         * tried.
         */
        constructor(success: Boolean, text: String, httpCode: Int) : this(success, text, httpCode, "")
    }
    enum class ToolProvider { GEMINI, OPENAI, ANTHROPIC, OLLAMA }
    data class ToolRoundResult(val text: String, val toolCalls: List<AiToolRegistry.ToolCall>, val error: String?)
    /**
     * mimeType decides the encoding. expandAttachmentsForBackend keeps "image/" types for every
     * backend, and buildAnthropicMessageJson sends "application/pdf" as a document block.
     */
    data class MessageAttachment(val path: String, val mimeType: String)

    /** Set by the activities at start; SecureApiKeys reads its key store through it. */
    lateinit var appContext: android.content.Context

    /** Cloud models offered in the pickers: (label, model value). The value's prefix picks the provider. */
    val CLOUD_MODELS: List<Pair<String, String>> = listOf(
        "Claude Sonnet 4 (Anthropic)" to "anthropic:claude-sonnet-4-20250514",
        "Claude Haiku 3.5 (Anthropic)" to "anthropic:claude-3-5-haiku-latest",
        "GPT-4o (OpenAI)" to "openai-cloud:gpt-4o",
        "GPT-4o mini (OpenAI)" to "openai-cloud:gpt-4o-mini",
        "Llama 3.3 70B (OpenRouter)" to "openrouter:meta-llama/llama-3.3-70b-instruct",
    )

    // resolved-URL caches (primary/fallback); the connection checks reset them
    @Volatile var cachedOllamaUrlKey = ""
    /**
     * Volatile makes each write visible to other threads. Each provider's key, URL and expiry are
     * three separate fields, not one unit.
     */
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
        // The stream is not closed here; callers wrap it in use. The default limit of 1 shl 20 is
        // 1,048,576 characters.
        val reader = input.bufferedReader()
        val buf = CharArray(8192)
        val sb = StringBuilder()
        while (sb.length < limit) {
            // Each read asks for at most the remaining room, so the result never exceeds limit.
            // For example, with limit 500 a single read requests 500 chars, not 8192. Anything
            // past the limit is silently dropped.
            val n = reader.read(buf, 0, minOf(buf.size, limit - sb.length))
            if (n < 0) break
            sb.append(buf, 0, n)
        }
        return sb.toString()
    }

    /**
     * Shared blocking request for the model-management calls and toolRound. It returns the body,
     * bounded by readBounded, on a 2xx status, and otherwise throws IOException("HTTP <code>: <up
     * to 500 chars of error body>"). Connect timeout is 10 s; read timeout defaults to 30 s.
     */
    internal fun http(method: String, url: String, body: JSONObject? = null, key: String? = null, readTimeout: Int = 30000): String {
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10000
            conn.readTimeout = readTimeout
            // Ollama callers pass no key, so no Authorization header is sent for them.
            if (!key.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $key")
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode is what completes the exchange and obtains the status.
            // Everything after this depends on it.
            val code = conn.responseCode
            // errorStream can be null, in which case the message is just "HTTP <code>".
            if (code !in 200..299) throw java.io.IOException("HTTP $code" + (conn.errorStream?.let { ": " + readBounded(it, 500) } ?: ""))
            return conn.inputStream.use { readBounded(it) }
        } finally {
            // Runs on the success path and the throwing path alike, so the connection is released
            // either way.
            conn.disconnect()
        }
    }

    /** GET /api/tags: the names of the server's models. Throws when the server can't be reached. */
    fun fetchOllamaModels(url: String): List<String> {
        // A missing "models" array gives an empty list, but an unreachable server or an error
        // status throws from http. An entry without "name" throws JSONException.
        val models = JSONObject(http("GET", "${normalizeOllamaUrl(url)}/api/tags")).optJSONArray("models") ?: return emptyList()
        return (0 until models.length()).map { models.getJSONObject(it).getString("name") }
    }

    /** GET /v1/models of an OpenAI-compatible server, with the key as Bearer token when given. */
    fun fetchOpenAiCompatibleModels(url: String, key: String?): List<String> {
        // Same shape as fetchOllamaModels, reading "data[].id" instead of "models[].name".
        val data = JSONObject(http("GET", "${normalizeOllamaUrl(url)}/v1/models", key = key)).optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).map { data.getJSONObject(it).getString("id") }
    }

    /** POST /api/show: parent model, system prompt and the temperature/num_ctx parameters; null on failure. */
    fun fetchModelDetails(url: String, name: String): ModelDetails? = try {
        // Ollama reports parameters as one text block with "key value" per line. For example,
        // `temperature 0.7` maps to ("temperature", "0.7") and `stop "<|end|>"` maps to ("stop",
        // "<|end|>") once the quotes are trimmed. A repeated key keeps its last value.
        val o = JSONObject(http("POST", "${normalizeOllamaUrl(url)}/api/show", JSONObject().put("name", name)))
        val params = o.optString("parameters").lines().associate { line ->
            line.trim().substringBefore(' ') to line.trim().substringAfter(' ').trim().trim('"')
        }
        // A missing details object or parent_model gives "", which fetchModelsSplit treats as a
        // base model.
        ModelDetails(
            o.optJSONObject("details")?.optString("parent_model").orEmpty(), o.optString("system"),
            params["temperature"]?.toFloatOrNull() ?: 0.8f, params["num_ctx"]?.toIntOrNull() ?: 2048,
        )
    } catch (e: Exception) {
        // Any failure (network, HTTP status, JSON) yields null instead of throwing.
        null
    }

    /** The server's models split into base models and custom models (those with a parent model). */
    fun fetchModelsSplit(url: String): ModelsSplit = customModelCache.getOrPut(normalizeOllamaUrl(url)) {
        val split = ModelsSplit(ArrayList(), ArrayList())
        for (name in fetchOllamaModels(url)) {
            // A model whose details could not be fetched (null) also counts as a base model.
            if (fetchModelDetails(url, name)?.parentModel.isNullOrBlank()) split.baseModels.add(name)
            else split.customModels.add(name)
        }
        split
    }

    /** DELETE /api/delete; true when the server removed the model. */
    fun deleteModel(url: String, name: String): Boolean = try {
        http("DELETE", "${normalizeOllamaUrl(url)}/api/delete", JSONObject().put("name", name))
        // Clears the whole cache, every URL included, not just this server's entry.
        customModelCache.clear()
        true
    } catch (e: Exception) {
        // Any exception, including a non-2xx status from http, reports false.
        false
    }

    /** Ollama capabilities per model tag ("vision", "thinking", ...), filled from /api/show. */
    val ollamaCapabilityCache: MutableMap<String, Set<String>> = java.util.concurrent.ConcurrentHashMap()

    /** The configured server url, or the fallback when none is set. */
    private fun resolveUrl(prefs: android.content.SharedPreferences, key: String, default: String): String =
        normalizeOllamaUrl(prefs.getString(key, default) ?: "").ifEmpty { normalizeOllamaUrl(prefs.getString("${key}_fallback", "") ?: "") }

    fun resolveOllamaBaseUrl(prefs: android.content.SharedPreferences) = resolveUrl(prefs, "ollama_url", "http://localhost:11434")
    /**
     * With no default, an absent or blank key and an empty fallback produce "".
     */
    fun resolveOpenAiCompatBaseUrl(prefs: android.content.SharedPreferences) = resolveUrl(prefs, "openai_compat_url", "")

    /** Whether the model takes images: Ollama models by their reported capabilities, the cloud providers' models do. */
    fun isVisionCapable(modelValue: String): Boolean = when (modelValue.substringBefore(":")) {
        "ollama" -> ollamaCapabilityCache[modelValue.substringAfter(":")]?.contains("vision") == true
        "anthropic", "openai-cloud", "gemini", "openrouter" -> true
        else -> false
    }

    /** Whether the model takes PDF documents as they are. */
    fun supportsPdfInput(modelValue: String): Boolean = modelValue.substringBefore(":") in setOf("anthropic", "gemini")

    /** Called before each request; the tree names nothing for it to check, so the chat's requests go out as they are. */
    @Suppress("UNUSED_PARAMETER")
    fun checkCloudFallback(prefs: android.content.SharedPreferences) {}

    /** Attachments the backend can't take are left out of the messages. */
    fun expandAttachmentsForBackend(backend: String, messages: List<ChatMessage>): List<ChatMessage> = messages.map { m ->
        m.copy(attachments = m.attachments.filter { it.mimeType.startsWith("image/") || backend == "anthropic" || backend == "gemini" })
    }

    /**
     * Reads the whole file into memory. NO_WRAP keeps the output free of line breaks so it can sit
     * inside JSON strings and data: URLs. A missing file throws.
     */
    private fun base64(path: String) = android.util.Base64.encodeToString(java.io.File(path).readBytes(), android.util.Base64.NO_WRAP)

    /**
     * Text-only messages keep content as a plain string. With attachments, content becomes a block
     * array: each attachment first, "document" for PDFs and "image" for everything else, then a
     * text block only when the text is non-empty.
     */
    fun buildAnthropicMessageJson(msg: ChatMessage): org.json.JSONObject {
        if (msg.attachments.isEmpty()) return org.json.JSONObject().put("role", msg.role).put("content", msg.content)
        val parts = org.json.JSONArray()
        for (a in msg.attachments) parts.put(org.json.JSONObject()
            .put("type", if (a.mimeType == "application/pdf") "document" else "image")
            .put("source", org.json.JSONObject().put("type", "base64").put("media_type", a.mimeType).put("data", base64(a.path))))
        if (msg.content.isNotEmpty()) parts.put(org.json.JSONObject().put("type", "text").put("text", msg.content))
        return org.json.JSONObject().put("role", msg.role).put("content", parts)
    }

    /**
     * Ollama takes images as a base64 array beside content. Every attachment is added there
     * whatever its MIME type.
     */
    fun buildOllamaMessageJson(msg: ChatMessage): org.json.JSONObject = org.json.JSONObject().put("role", msg.role).put("content", msg.content)
        .apply { if (msg.attachments.isNotEmpty()) put("images", org.json.JSONArray(msg.attachments.map { base64(it.path) })) }

    /** Drops a model's <think>…</think> reasoning from its reply. */
    fun stripThinking(text: String): String = text.replace(Regex("(?s)<think>.*?(</think>|$)"), "").trim()

    /** An HTTP failure as the text shown in the chat, in brackets like every error. */
    fun friendlyHttpError(code: Int, provider: String, body: String?): String {
        // Accepts {"error":{"message":"x"}} or {"error":"x"}. A null or non-JSON body throws
        // inside the try and yields null, and a blank message also counts as no detail.
        val detail = try { org.json.JSONObject(body ?: "").let { o -> o.optJSONObject("error")?.optString("message") ?: o.optString("error") } }
            catch (_: Exception) { null }?.takeIf { it.isNotBlank() }
        // Example: code 429, provider "OpenAI", body {"error":{"message":"quota"}} produces
        // "[OpenAI: HTTP 429, rate limit reached, try again later (quota)]".
        val reason = when (code) {
            401, 403 -> "invalid or missing API key"
            404 -> "model or endpoint not found"
            429 -> "rate limit reached, try again later"
            in 500..599 -> "server error"
            else -> "request failed"
        }
        return "[$provider: HTTP $code, $reason${detail?.let { " ($it)" } ?: ""}]"
    }

    /**
     * isLocal only changes the connect hint: a local server gets a server/URL hint, a cloud
     * provider gets a network hint.
     */
    fun friendlyNetworkError(provider: String, e: Exception, isLocal: Boolean): String = when (e) {
        is java.net.ConnectException -> if (isLocal) "[$provider: can't connect, is the server running and the URL right?]" else "[$provider: can't connect, check your network]"
        is java.net.SocketTimeoutException -> "[$provider: the server did not answer in time]"
        is java.net.UnknownHostException -> "[$provider: unknown host ${e.message ?: ""}]"
        else -> "[$provider: ${e.message ?: e.javaClass.simpleName}]"
    }

    /** Streams a reply from an OpenAI-style /v1/chat/completions endpoint (SSE, `choices[0].delta.content`). */
    fun callOpenAICompatibleChatStream(
        messages: List<ChatMessage>, modelId: String, endpoint: String, apiKey: String, provider: String, systemPrompt: String,
        onChunk: (String) -> Unit, onComplete: (String) -> Unit, onError: (String) -> Unit, cancel: AiCancelRegistry.CancelHandle,
        requiresApiKey: Boolean = true, usesLmStudioCheck: Boolean = false, temperature: Float? = null,
    ) {
        // Fails before building any request, so a missing key costs no network call.
        if (requiresApiKey && apiKey.isBlank()) { onError("[Set your $provider API key in keyboard settings]"); return }
        val msgArray = org.json.JSONArray()
        // The system prompt, when present, is always the first entry ahead of the conversation.
        if (systemPrompt.isNotBlank()) msgArray.put(org.json.JSONObject().put("role", "system").put("content", systemPrompt))
        // A message with attachments gets a content array of image_url parts, one per attachment
        // whatever its type, each carrying a data: URL. A text part follows them and is included
        // even when the text is empty.
        for (m in messages) msgArray.put(org.json.JSONObject().put("role", m.role).apply {
            if (m.attachments.isEmpty()) put("content", m.content)
            else put("content", org.json.JSONArray(m.attachments.map { a ->
                org.json.JSONObject().put("type", "image_url").put("image_url", org.json.JSONObject().put("url", "data:${a.mimeType};base64,${base64(a.path)}"))
            } + org.json.JSONObject().put("type", "text").put("text", m.content)))
        })
        val body = org.json.JSONObject().put("model", modelId).put("stream", true).put("messages", msgArray)
        if (temperature != null) body.put("temperature", temperature.toDouble())
        val conn = java.net.URL(endpoint).openConnection() as java.net.HttpURLConnection
        // The handle now holds the live connection for the rest of the request.
        cancel.connection = conn
        val sb = StringBuilder()
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            // The 120 s limit applies to each blocking read, not to the whole stream, so a slow
            // but steady stream is not cut off.
            conn.readTimeout = 120000
            conn.setRequestProperty("Content-Type", "application/json")
            if (apiKey.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $apiKey")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) {
                // A cancel that lands before the status arrives is reported as onError(""), the
                // cancel signal, instead of an HTTP error text.
                if (cancel.cancelled?.get() == true) { onError(""); return }
                val err = try { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() } catch (_: Exception) { null }
                onError(friendlyHttpError(conn.responseCode, provider, err)); return
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (l in lines) {
                    // Checked once per received line, so a cancel takes effect when the next line
                    // arrives.
                    if (cancel.cancelled?.get() == true) { onError(""); return }
                    // SSE blank separator lines and non-data fields such as "event:" are skipped.
                    if (!l.startsWith("data:")) continue
                    val payload = l.removePrefix("data:").trim()
                    // After [DONE] the loop ends and control falls to the completion check below.
                    if (payload == "[DONE]") break
                    // A payload that is not valid JSON is skipped instead of ending the stream.
                    val o = try { org.json.JSONObject(payload) } catch (_: Exception) { continue }
                    // Whichever chunk carries usage sets it, and a later usage chunk overwrites an
                    // earlier one.
                    o.optJSONObject("usage")?.let { cancel.tokenUsage = AiCancelRegistry.TokenUsage(it.optInt("prompt_tokens"), it.optInt("completion_tokens")) }
                    val delta = o.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
                    // Checking isNull keeps a JSON null content from turning into the text "null".
                    val text = if (delta == null || delta.isNull("content")) "" else delta.optString("content")
                    if (text.isNotEmpty()) { sb.append(text); onChunk(text) }
                }
            }
            // Chunks were passed on raw, but the final text has think-blocks removed, so
            // onComplete may receive less than the chunks added up to.
            if (cancel.cancelled?.get() == true) onError("") else onComplete(stripThinking(sb.toString()))
        } catch (e: Exception) {
            // A local server is one that needs no key (requiresApiKey false). A cancel that
            // surfaces as an exception is still reported as onError("").
            if (cancel.cancelled?.get() == true) onError("") else onError(friendlyNetworkError(provider, e, !requiresApiKey))
        } finally { conn.disconnect() }
    }

    /** Gemini (generateContent): the whole reply at once, or an error text in brackets. */
    fun chatCompletionMultiTurn(
        messages: List<ChatMessage>, model: String, prefs: android.content.SharedPreferences,
        cancel: AiCancelRegistry.CancelHandle, temperature: Float? = null,
    ): String {
        // Only "gemini:"-prefixed values are accepted. The model id is the part after the colon.
        if (!model.startsWith("gemini:")) return "[Unsupported model: $model]"
        val key = SecureApiKeys.getKey("gemini_api_key")
        if (key.isBlank()) return "[Set your Gemini API key in keyboard settings]"
        val contents = org.json.JSONArray()
        // System messages are taken out of contents. "assistant" maps to "model" and every other
        // role maps to "user". Each message's parts list its attachments as inline_data first,
        // then always one text part.
        for (m in messages.filter { it.role != "system" }) contents.put(org.json.JSONObject()
            .put("role", if (m.role == "assistant") "model" else "user")
            .put("parts", org.json.JSONArray(m.attachments.map { a ->
                org.json.JSONObject().put("inline_data", org.json.JSONObject().put("mime_type", a.mimeType).put("data", base64(a.path)))
            } + org.json.JSONObject().put("text", m.content))))
        val body = org.json.JSONObject().put("contents", contents)
        // Only the first system message is sent, as system_instruction. Any later ones are
        // dropped.
        messages.firstOrNull { it.role == "system" }?.let { body.put("system_instruction", org.json.JSONObject().put("parts", org.json.JSONArray().put(org.json.JSONObject().put("text", it.content)))) }
        if (temperature != null) body.put("generationConfig", org.json.JSONObject().put("temperature", temperature.toDouble()))
        val conn = java.net.URL("https://generativelanguage.googleapis.com/v1beta/models/${model.substringAfter(":")}:generateContent?key=$key")
            .openConnection() as java.net.HttpURLConnection
        cancel.connection = conn
        // Every outcome comes back as the return value: the reply, an HTTP error text, or a
        // network error text.
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != 200) friendlyHttpError(conn.responseCode, "Gemini", conn.errorStream?.bufferedReader()?.readText())
            else {
                val o = org.json.JSONObject(readBounded(conn.inputStream))
                val parts = o.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
                // With no candidates, parts is null and the range is empty, so the !! is never
                // reached and the result is "". Otherwise the text of every part is joined, then
                // think-blocks are stripped.
                stripThinking((0 until (parts?.length() ?: 0)).joinToString("") { parts!!.getJSONObject(it).optString("text") })
            }
        } catch (e: Exception) { friendlyNetworkError("Gemini", e, false) } finally { conn.disconnect() }
    }

    // --- called by the keyboard dialogs and the process-text screen ---

    /** Runs [instruction] on [text] with [model] and returns the whole reply; blocks. Failures throw. */
    fun processWithModelAndInstruction(text: String, model: String, instruction: String?, prefs: SharedPreferences,
                                       handle: AiCancelRegistry.CancelHandle?): String =
        instructionRequest(text, model, instruction, prefs, handle) {}

    /**
     * onProgress gets the model value before the request starts. onDone runs after the request
     * returns, including after a cancel. An error throws out of instructionRequest, so onDone is
     * skipped in that case.
     */
    fun processWithModelAndInstructionStream(text: String, model: String, instruction: String?, prefs: SharedPreferences,
                                             onProgress: (String) -> Unit, onDelta: (String) -> Unit, onDone: () -> Unit,
                                             handle: AiCancelRegistry.CancelHandle?) {
        onProgress(model)
        instructionRequest(text, model, instruction, prefs, handle, onDelta)
        onDone()
    }

    /** [text] under [instruction] (a system message) through the chat's transport; a cancel ends it quietly, an error throws. */
    private fun instructionRequest(text: String, model: String, instruction: String?, prefs: SharedPreferences,
                                   handle: AiCancelRegistry.CancelHandle?, onDelta: (String) -> Unit): String {
        // The results are read right after the transport call returns, so only callbacks that have
        // run by then count.
        var reply = ""
        var error = ""
        // A fresh CancelHandle is used when the caller passes none.
        ChatTransport(1, null, instruction.orEmpty())(listOf(ChatMessage("user", text)), model, prefs, onDelta, { reply = it }, { error = it },
            handle ?: AiCancelRegistry.CancelHandle())
        // A cancel comes through as an empty error, so it does not throw. The reply, possibly "",
        // is returned instead.
        if (error.isNotEmpty()) throw IOException(error)
        return reply
    }

    /**
     * A chat that may call the tools (get_datetime) on the local servers; the cloud providers answer through the chat's
     * transport. The complete text goes to [onComplete], each tool call wrapped in ⟦TOOL_id⟧…⟦/TOOL_id⟧ before the answer;
     * failures go to [onError].
     */
    fun chatCompletionWithTools(messages: List<ChatMessage>, model: String, prefs: SharedPreferences, onChunk: (String) -> Unit,
                                onComplete: (String) -> Unit, onError: (String) -> Unit, cancel: AiCancelRegistry.CancelHandle?,
                                extraSystem: String? = null, temperature: Float? = null) {
        // The prepended extra system message is used only on the local tool path. The cloud branch
        // passes extraSystem to ChatTransport separately.
        val all = listOfNotNull(extraSystem?.takeIf { it.isNotEmpty() }?.let { ChatMessage("system", it) }) + messages
        if (!model.startsWith("ollama:") && !model.startsWith("openai:")) {
            val shown = StringBuilder()
            // onChunk receives the accumulated text so far, not the single delta. Example: deltas
            // "He" then "llo" produce calls with "He" and "Hello".
            ChatTransport(1, temperature, extraSystem.orEmpty())(messages, model, prefs, { shown.append(it); onChunk(shown.toString()) }, onComplete, onError,
                cancel ?: AiCancelRegistry.CancelHandle())
            return
        }
        try {
            val history = JSONArray()
            all.forEach { history.put(JSONObject().put("role", it.role).put("content", it.content)) }
            val shown = StringBuilder()
            // At most four rounds. If the fourth still returns tool calls, the loop ends and
            // onComplete gets the tool markers gathered so far with no final answer.
            repeat(4) {
                val answer = StringBuilder()
                val calls = toolRound(model, history, prefs) { answer.append(it) }
                // A round without tool calls is the final answer. It is appended after the tool
                // markers, shown, and completed.
                if (calls.length() == 0) {
                    shown.append(answer); onChunk(shown.toString()); onComplete(shown.toString()); return
                }
                // A round's own text is kept only in history, not in shown. The assistant turn
                // with its tool_calls must come before the tool results so the server can match
                // each result to its call.
                history.put(JSONObject().put("role", "assistant").put("content", answer.toString()).put("tool_calls", calls))
                for (i in 0 until calls.length()) {
                    val call = calls.getJSONObject(i)
                    val name = call.getJSONObject("function").getString("name")
                    // Only get_datetime is answered. It returns the local time with English day
                    // names, for example "Monday" followed by date and time. Any other name gets
                    // "unknown tool <name>" as its result.
                    val result = if (name == "get_datetime") SimpleDateFormat("EEEE yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date())
                        else "unknown tool $name"
                    // The marker id is the hex hash of the call's id, or of the tool name when the
                    // call has no id. Two calls with equal ids therefore share a marker.
                    val id = Integer.toHexString(call.optString("id", name).hashCode())
                    shown.append("\u27e6TOOL_$id\u27e7$name: $result\u27e6/TOOL_$id\u27e7")
                    // A call without an id sends tool_call_id "".
                    history.put(JSONObject().put("role", "tool").put("tool_call_id", call.optString("id")).put("name", name).put("content", result))
                }
                onChunk(shown.toString())
            }
            onComplete(shown.toString())
        } catch (e: Exception) {
            // An http failure arrives here with its raw message, such as "HTTP 500: …",
            // unbracketed.
            onError(e.message ?: e.toString())
        }
    }

    /**
     * Uploads [file] to the Whisper server's /v1/audio/transcriptions (whisper_url, then whisper_url_fallback) and returns
     * the text; failures come back as a text starting with "[Whisper".
     */
    fun transcribeWithWhisper(file: java.io.File, prefs: SharedPreferences, language: Any?): String {
        // The primary URL comes first, then the fallback. Both are normalized and blank ones are
        // dropped, so zero, one or two servers are tried.
        val urls = listOf(prefs.getString("whisper_url", ""), prefs.getString("whisper_url_fallback", ""))
            .map { normalizeOllamaUrl(it.orEmpty()) }.filter { it.isNotBlank() }
        if (urls.isEmpty()) return "[Whisper] No Whisper server URL set"
        // Replaced by the first upload, since the list is known to be non-empty here.
        var last = WhisperResult(false, "", 0)
        for (url in urls) {
            // An empty whisper_model or a null language leaves that form field out. The first
            // success returns immediately.
            last = whisperUpload(url, file, prefs.getString("whisper_model", "").orEmpty(), language?.toString())
            if (last.success) return last.text
        }
        // Only the last server tried is reported. httpCode 0 means it could not be reached;
        // otherwise the status and the first 200 chars of its body are shown.
        return if (last.httpCode == 0) "[Whisper] Cannot connect to Whisper server" else "[Whisper] HTTP ${last.httpCode}: ${last.rawBody.take(200)}"
    }

    private fun whisperUpload(url: String, file: java.io.File, model: String, language: String?): WhisperResult {
        // nanoTime makes the multipart boundary differ per request.
        val boundary = "----whisper${System.nanoTime()}"
        return try {
            // Building the URL sits inside the outer try, so a malformed URL (an IOException) also
            // ends up as code 0.
            val conn = URL("$url/v1/audio/transcriptions").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 120000
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The multipart body is: optional text fields, then the file part with a fixed
                // audio/wav content type, then the raw file bytes, then the closing "--boundary--"
                // line.
                conn.outputStream.use { out ->
                    fun field(name: String, value: String) =
                        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
                    if (model.isNotEmpty()) field("model", model)
                    if (language != null) field("language", language)
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
                    file.inputStream().use { it.copyTo(out) }
                    out.write("\r\n--$boundary--\r\n".toByteArray())
                }
                val code = conn.responseCode
                // The body comes from the input stream on success and from the error stream
                // otherwise, both bounded by readBounded. A null error stream gives "".
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { readBounded(it) }.orEmpty()
                // On success, only the trimmed "text" field is kept as the transcript, and the
                // full body is stored alongside it.
                if (code in 200..299) WhisperResult(true, JSONObject(body).optString("text").trim(), code, body) else WhisperResult(false, "", code, body)
            } finally {
                conn.disconnect()
            }
        } catch (e: java.io.IOException) {
            // The exception text takes the body's place, so the caller sees it only if this was
            // the last server.
            WhisperResult(false, "", 0, e.toString())
        }
    }

    /**
     * Offered on every toolRound: a single get_datetime function with an empty parameter object.
     */
    private val TOOLS = JSONArray().put(JSONObject().put("type", "function").put("function", JSONObject()
        .put("name", "get_datetime").put("description", "Current date and time")
        .put("parameters", JSONObject().put("type", "object").put("properties", JSONObject()))))

    /**
     * One tool round with the local server ("ollama:" → Ollama /api/chat, "openai:" → the OpenAI-compatible server):
     * the reply's text goes to [onText]; returns its tool calls.
     */
    private fun toolRound(model: String, messages: JSONArray, prefs: SharedPreferences, onText: (String) -> Unit): JSONArray {
        // Picks the protocol by prefix. Any model value that is not "ollama:" is treated as
        // OpenAI-compatible.
        val ollama = model.startsWith("ollama:")
        val url = if (ollama) "${resolveOllamaBaseUrl(prefs)}/api/chat" else "${resolveOpenAiCompatBaseUrl(prefs)}/v1/chat/completions"
        val body = JSONObject().put("model", model.substringAfter(":")).put("messages", messages).put("stream", false).put("tools", TOOLS)
        // Non-streaming, with a 120 s read timeout. Only the OpenAI-compatible server gets a key;
        // an error status throws out of http.
        val json = JSONObject(http("POST", url, body, if (ollama) null else SecureApiKeys.getKey("openai_compat_api_key"), 120000))
        // Ollama puts the reply at "message", while the OpenAI format nests it at
        // "choices[0].message".
        val message = if (ollama) json.optJSONObject("message") else json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
        // Empty content and the literal "null" are skipped, so onText only sees real text.
        message?.optString("content")?.takeIf { it.isNotEmpty() && it != "null" }?.let(onText)
        // A reply without tool_calls yields an empty array, which ends chatCompletionWithTools'
        // loop.
        return message?.optJSONArray("tool_calls") ?: JSONArray()
    }
}
