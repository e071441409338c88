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

    // --- called by the keyboard dialogs and the process-text screen ---

    /** Set by the keyboard and the activities; SecureApiKeys reads the keys through it. */
    @Volatile var appContext: Context? = null

    fun resolveOllamaBaseUrl(prefs: SharedPreferences): String =
        (prefs.getString("ollama_url", null) ?: "").ifBlank { "http://localhost:11434" }.trimEnd('/')

    fun fetchOllamaModels(baseUrl: String): List<String> {
        val models = JSONObject(request("$baseUrl/api/tags", null, null)).getJSONArray("models")
        return List(models.length()) { models.getJSONObject(it).getString("name") }
    }

    fun fetchModelDetails(baseUrl: String, name: String): ModelDetails? = try {
        val show = JSONObject(request("$baseUrl/api/show", JSONObject().put("model", name), null))
        val params = show.optString("parameters")
        fun param(key: String) = Regex("(?m)^$key\\s+(\\S+)").find(params)?.groupValues?.get(1)
        ModelDetails(show.optJSONObject("details")?.optString("parent_model") ?: "", show.optString("system"),
            param("temperature")?.toFloatOrNull() ?: 0.8f, param("num_ctx")?.toIntOrNull() ?: 2048)
    } catch (e: IOException) { null }

    /** A cloud model needs its provider's key; Ollama and OpenAI-compatible servers don't. */
    fun checkCloudFallback(prefs: SharedPreferences) {
        val model = prefs.getString("ai_mcp_model", "").orEmpty().ifEmpty { prefs.getString("ai_model", "gemini:gemini-2.5-flash").orEmpty() }
        val provider = model.substringBefore(":")
        if (provider != "ollama" && provider != "openai" && SecureApiKeys.getKey("${provider}_api_key").isBlank())
            throw IllegalStateException("No API key for $provider")
    }

    /** Runs [instruction] on [text] with [model] and returns the whole reply; blocks. */
    fun processWithModelAndInstruction(text: String, model: String, instruction: String?, prefs: SharedPreferences,
                                       handle: AiCancelRegistry.CancelHandle?): String {
        val reply = StringBuilder()
        chat(model, instructionMessages(text, instruction), prefs, null, handle) { reply.append(it) }
        return reply.toString()
    }

    fun processWithModelAndInstructionStream(text: String, model: String, instruction: String?, prefs: SharedPreferences,
                                             onProgress: (String) -> Unit, onDelta: (String) -> Unit, onDone: () -> Unit,
                                             handle: AiCancelRegistry.CancelHandle?) {
        onProgress(model)
        chat(model, instructionMessages(text, instruction), prefs, null, handle, onDelta)
        onDone()
    }

    /**
     * A chat that may call the tools (get_datetime). The complete text goes to [onComplete], each
     * tool call wrapped in ⟦TOOL_id⟧…⟦/TOOL_id⟧ before the answer; failures go to [onError].
     */
    fun chatCompletionWithTools(messages: List<ChatMessage>, model: String, prefs: SharedPreferences, onChunk: (String) -> Unit,
                                onComplete: (String) -> Unit, onError: (String) -> Unit, cancel: AiCancelRegistry.CancelHandle?,
                                extraSystem: String?, temperature: Float?) {
        try {
            val history = JSONArray()
            if (!extraSystem.isNullOrEmpty()) history.put(JSONObject().put("role", "system").put("content", extraSystem))
            messages.forEach { history.put(JSONObject().put("role", it.role).put("content", it.content)) }
            val shown = StringBuilder()
            repeat(4) {
                val answer = StringBuilder()
                val calls = chat(model, history, prefs, TOOLS, cancel) { answer.append(it) }
                if (calls.length() == 0) {
                    shown.append(answer); onChunk(shown.toString()); onComplete(shown.toString()); return
                }
                history.put(JSONObject().put("role", "assistant").put("content", answer.toString()).put("tool_calls", calls))
                for (i in 0 until calls.length()) {
                    val call = calls.getJSONObject(i)
                    val name = call.getJSONObject("function").getString("name")
                    val result = if (name == "get_datetime") SimpleDateFormat("EEEE yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date())
                        else "unknown tool $name"
                    val id = Integer.toHexString(call.optString("id", name).hashCode())
                    shown.append("\u27e6TOOL_$id\u27e7$name: $result\u27e6/TOOL_$id\u27e7")
                    history.put(JSONObject().put("role", "tool").put("tool_call_id", call.optString("id")).put("name", name).put("content", result))
                }
                onChunk(shown.toString())
            }
            onComplete(shown.toString())
        } catch (e: Exception) {
            onError(e.message ?: e.toString())
        }
    }

    /** PLACEHOLDER for the merge: the voice branch writes the Whisper upload; no keyboard job calls it. */
    fun transcribeWithWhisper(file: java.io.File, prefs: SharedPreferences, language: Any?): String =
        throw UnsupportedOperationException("settings/voice branch: Whisper transcription")

    /** The call with cancel and temperature left out (mask 320), as the AI Actions dialog makes it. */
    fun `chatCompletionWithTools$default`(messages: List<ChatMessage>, model: String, prefs: SharedPreferences, onChunk: (String) -> Unit,
                                          onComplete: (String) -> Unit, onError: (String) -> Unit, cancel: AiCancelRegistry.CancelHandle?,
                                          extraSystem: String?, temperature: Float?, mask: Int) =
        chatCompletionWithTools(messages, model, prefs, onChunk, onComplete, onError, if (mask and 64 != 0) null else cancel,
            extraSystem, if (mask and 256 != 0) null else temperature)

    private val TOOLS = JSONArray().put(JSONObject().put("type", "function").put("function", JSONObject()
        .put("name", "get_datetime").put("description", "Current date and time")
        .put("parameters", JSONObject().put("type", "object").put("properties", JSONObject()))))

    private fun instructionMessages(text: String, instruction: String?): JSONArray {
        val messages = JSONArray()
        if (!instruction.isNullOrBlank()) messages.put(JSONObject().put("role", "system").put("content", instruction))
        return messages.put(JSONObject().put("role", "user").put("content", text))
    }

    /**
     * One streamed chat request to the model's server ("ollama:" → Ollama /api/chat, "openai:" → the
     * OpenAI-compatible server, other prefixes → that provider's OpenAI-format endpoint with its key).
     * Text deltas go to [onDelta] until the end or until [handle] is cancelled; returns the tool calls.
     */
    private fun chat(model: String, messages: JSONArray, prefs: SharedPreferences, tools: JSONArray?,
                     handle: AiCancelRegistry.CancelHandle?, onDelta: (String) -> Unit): JSONArray {
        val provider = model.substringBefore(":")
        val name = model.substringAfter(":")
        val ollama = provider == "ollama"
        val (url, key) = when (provider) {
            "ollama" -> "${resolveOllamaBaseUrl(prefs)}/api/chat" to null
            "openai" -> "${prefs.getString("openai_compat_url", "").orEmpty().trimEnd('/')}/v1/chat/completions" to
                SecureApiKeys.getKey("openai_compat_api_key")
            else -> "${CLOUD_URLS[provider] ?: throw IllegalStateException("Unknown provider $provider")}/chat/completions" to
                SecureApiKeys.getKey("${provider}_api_key")
        }
        val body = JSONObject().put("model", name).put("messages", messages).put("stream", tools == null)
        if (tools != null) body.put("tools", tools)
        val calls = JSONArray()
        stream(url, body, key) { line ->
            if (handle?.cancelled == true) return@stream false
            val data = if (ollama) line else line.removePrefix("data:").trim()
            if (data.isEmpty() || data == "[DONE]" || data.startsWith(":")) return@stream true
            val json = JSONObject(data)
            val message = if (ollama) json.optJSONObject("message")
                else json.optJSONArray("choices")?.optJSONObject(0)?.let { it.optJSONObject("delta") ?: it.optJSONObject("message") }
            message?.optString("content")?.takeIf { it.isNotEmpty() && it != "null" }?.let(onDelta)
            message?.optJSONArray("tool_calls")?.let { for (i in 0 until it.length()) calls.put(it.get(i)) }
            true
        }
        return calls
    }

    private val CLOUD_URLS = mapOf("gemini" to "https://generativelanguage.googleapis.com/v1beta/openai",
        "groq" to "https://api.groq.com/openai/v1", "openrouter" to "https://openrouter.ai/api/v1")

    internal fun request(url: String, body: JSONObject?, key: String?): String {
        val text = StringBuilder()
        stream(url, body, key) { text.append(it).append('\n'); true }
        return text.toString()
    }

    /** Sends the request and hands each line of the reply to [onLine] while it returns true; HTTP errors throw. */
    private fun stream(url: String, body: JSONObject?, key: String?, onLine: (String) -> Boolean) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            if (!key.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $key")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code >= 400) {
                val error = connection.errorStream?.bufferedReader()?.readText().orEmpty()
                throw IOException("HTTP $code: " + (runCatching { JSONObject(error).optString("error") }.getOrNull()?.ifEmpty { null } ?: error))
            }
            connection.inputStream.bufferedReader().useLines { lines -> for (line in lines) if (!onLine(line)) break }
        } finally {
            connection.disconnect()
        }
    }
}
