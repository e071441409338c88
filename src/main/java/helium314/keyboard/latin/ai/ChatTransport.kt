/*
 * Sends a chat conversation to an AI backend and reports the reply through callbacks, as a
 * function object taking seven arguments. With classId 0 it hands the call to the tool-calling
 * completion. With any other id it first builds a system prompt from the constructor's prompt and
 * the "ai_lorebook" preference, then expands attachments and picks a backend from the text before
 * the first colon of the model string. Anthropic and Ollama streams are read line by line here,
 * while other named backends go to the shared OpenAI-compatible streamer and unknown prefixes get
 * one non-streaming reply. The cancel handle is shared state: it holds the open connection, the
 * cancelled flag checked on each streamed line, and the token usage recorded from the stream.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.latin.ai.AiCancelRegistry.CancelHandle
import helium314.keyboard.latin.ai.AiServiceSync.ChatMessage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.functions.Function7
import org.json.JSONArray
import org.json.JSONObject

// classId 0 hands the request to the tool-calling path; any other id streams
// the reply directly from the backend named in the model prefix.
internal class ChatTransport(
    private val classId: Int,
    private val temperature: Float?,
    private val systemPrompt: String = "",
) : Function7<List<ChatMessage>, String, SharedPreferences, (String) -> Unit, (String) -> Unit, (String) -> Unit, CancelHandle, Unit> {
    /**
     * Callers get onChunk for each piece of text as it arrives, then onComplete with the full text
     * or onError; an empty error string is what every cancelled path here reports.
     */
    override fun invoke(
        messages: List<ChatMessage>,
        model: String,
        prefs: SharedPreferences,
        onChunk: (String) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit,
        cancel: CancelHandle,
    ) {
        // The choice is fixed by the constructor, so one instance always uses the same path for
        // every call.
        when (classId) {
            0 -> invokeToolCalling(messages, model, prefs, onChunk, onComplete, onError, cancel, temperature)
            else -> invokeStreaming(messages, model, prefs, onChunk, onComplete, onError, cancel, temperature)
        }
    }

    private fun invokeToolCalling(
        messages: List<ChatMessage>,
        model: String,
        prefs: SharedPreferences,
        onChunk: (String) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit,
        cancel: CancelHandle,
        temperature: Float?,
    ) {
        // Passes all arguments through unchanged; temperature goes by name, and a null leaves it
        // to the callee.
        AiServiceSync.chatCompletionWithTools(messages, model, prefs, onChunk, onComplete, onError, cancel,
            temperature = temperature)
    }

    /**
     * Checks its input before any network work, so an empty list or a malformed model string fails
     * at once through onError.
     */
    private fun invokeStreaming(
        messages: List<ChatMessage>,
        model: String,
        prefs: SharedPreferences,
        onChunk: (String) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit,
        cancel: CancelHandle,
        temperature: Float?,
    ) {
        if (messages.isEmpty()) { onError("[No messages]"); return }

        AiServiceSync.checkCloudFallback(prefs)

        val colonIndex = model.indexOf(':')
        // A result of -1 (no colon) or 0 (empty prefix) is rejected. indexOf finds the first
        // colon, so "ollama:llama3:8b" gives backend "ollama" and modelId "llama3:8b".
        if (colonIndex <= 0) { onError("[Invalid model: $model]"); return }
        val backend = model.substring(0, colonIndex)
        val modelId = model.substring(colonIndex + 1)

        // The lorebook becomes the system prompt (same for all backends)
        val lorebook = prefs.getString("ai_lorebook", "") ?: ""
        // A blank lorebook produces an empty system prompt, which each backend below then leaves
        // out. The caller's own system prompt (the chat's) goes before it.
        val systemPrompt = listOf(this.systemPrompt, if (lorebook.isNotBlank()) "About the user:\n$lorebook" else "")
            .filter { it.isNotBlank() }.joinToString("\n\n")

        // Expand attachments into the form the chosen backend accepts
        val processedMessages = AiServiceSync.expandAttachmentsForBackend(backend, messages)

        when (backend) {
            "anthropic" -> {
                val apiKey = SecureApiKeys.getKey("anthropic_api_key")
                // A blank key stops here, before any connection is opened.
                if (apiKey.isBlank()) { onError("[Set your Anthropic API key in keyboard settings]"); return }
                val endpoint = "https://api.anthropic.com/v1/messages"
                val bodyJson = JSONObject().apply {
                    put("model", modelId)
                    put("max_tokens", 4096)
                    put("stream", true)
                    if (temperature != null) put("temperature", temperature.toDouble())
                    // For example, a prompt "Be brief" and a lorebook "Likes tea" give "Be
                    // brief\n\nAbout the user:\nLikes tea" as the top-level system field.
                    if (systemPrompt.isNotBlank()) put("system", systemPrompt)
                    val msgArray = JSONArray()
                    for (msg in processedMessages) {
                        // Messages with the system role are left out of the array entirely; the
                        // only system text sent is the combined prompt above.
                        if (msg.role != "system") msgArray.put(AiServiceSync.buildAnthropicMessageJson(msg))
                    }
                    put("messages", msgArray)
                }
                val url = URL(endpoint)
                val conn = url.openConnection() as HttpURLConnection
                // Stored on the handle before any I/O takes place, so the handle refers to the
                // live connection for the whole exchange.
                cancel.connection = conn
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "text/event-stream")
                conn.setRequestProperty("x-api-key", apiKey)
                conn.setRequestProperty("anthropic-version", "2023-06-01")
                conn.doOutput = true
                conn.connectTimeout = 30000
                // Connect waits up to 30 s. The read timeout of 60 s applies to each wait for
                // data, not to the whole stream.
                conn.readTimeout = 60000
                val sb = StringBuilder()
                try {
                    // Writing the body sends the request, and reading responseCode then blocks
                    // until the server's status line arrives.
                    conn.outputStream.use { os -> os.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                val l = line!!
                                // The flag is checked before each line is parsed, so a
                                // cancellation takes effect at the next line the server sends.
                                if (cancel.cancelled?.get() == true) { onError(""); return }
                                if (!l.startsWith("data:")) continue
                                val payload = l.removePrefix("data:").trim()
                                // This is a server-sent event stream: "event:" lines and blank
                                // data lines are skipped, and only the JSON in "data:" lines is
                                // read.
                                if (payload.isEmpty()) continue
                                // A payload that is not valid JSON is dropped, and the stream
                                // carries on with the next line.
                                val obj = try { JSONObject(payload) } catch (_: Exception) { continue }
                                try {
                                    val type = obj.optString("type", "")
                                    when (type) {
                                        "content_block_delta" -> {
                                            val delta = obj.optJSONObject("delta") ?: continue
                                            // Only text deltas add to the reply; other delta types
                                            // are ignored.
                                            if (delta.optString("type") != "text_delta") continue
                                            val text = delta.optString("text", "")
                                            if (text.isNotEmpty()) { sb.append(text); onChunk(text) }
                                        }
                                        "message_stop" -> { onComplete(AiServiceSync.stripThinking(sb.toString())); return }
                                        "message_start" -> {
                                            val usage = obj.optJSONObject("message")?.optJSONObject("usage")
                                            // The prompt count comes from message_start, and any
                                            // completion count already recorded is kept. With
                                            // input 120 the usage becomes (120, 0).
                                            if (usage != null) cancel.tokenUsage = AiCancelRegistry.TokenUsage(
                                                usage.optInt("input_tokens", 0),
                                                cancel.tokenUsage?.completionTokens ?: 0
                                            )
                                        }
                                        "message_delta" -> {
                                            val usage = obj.optJSONObject("usage")
                                            // The output count comes from message_delta, and the
                                            // prompt count is kept, so output 45 after the example
                                            // above gives (120, 45).
                                            if (usage != null) cancel.tokenUsage = AiCancelRegistry.TokenUsage(
                                                cancel.tokenUsage?.promptTokens ?: 0,
                                                usage.optInt("output_tokens", 0)
                                            )
                                        }
                                        "error" -> {
                                            val msg = obj.optJSONObject("error")?.optString("message") ?: "stream error"
                                            // A stream error event ends the call at once, and the
                                            // text gathered so far is discarded.
                                            onError("[Anthropic: $msg]"); return
                                        }
                                    }
                                } catch (_: Exception) {
                                    // Skip events that fail to process
                                }
                            }
                        }
                        // Reached when the stream ends without message_stop; unless the call was
                        // cancelled, the text gathered so far still completes.
                        if (cancel.cancelled?.get() == true) { onError(""); return }
                        onComplete(AiServiceSync.stripThinking(sb.toString()))
                    } else {
                        if (cancel.cancelled?.get() == true) { onError(""); return }
                        val errBody = try {
                            // The error body is read only as a best effort: a missing or
                            // unreadable stream gives null, and the status code is still reported.
                            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                        } catch (_: Exception) { null }
                        onError(AiServiceSync.friendlyHttpError(conn.responseCode, "Anthropic", errBody))
                    }
                } catch (e: Exception) {
                    // Any failure while writing, connecting or reading ends up here, and a
                    // cancelled call reports the empty error instead of a network message.
                    if (cancel.cancelled?.get() == true) { onError("") }
                    else onError(AiServiceSync.friendlyNetworkError("Anthropic", e, false))
                } finally {
                    // Runs on every exit, including the returns made from inside the read loop.
                    conn.disconnect()
                }
            }

            "ollama" -> {
                val baseUrl = AiServiceSync.resolveOllamaBaseUrl(prefs)
                // An empty URL stops the call before any request is built.
                if (baseUrl.isEmpty()) { onError("[Set Ollama URL in keyboard settings]"); return }
                val endpoint = "$baseUrl/api/chat"
                val bodyJson = JSONObject().apply {
                    put("model", modelId)
                    put("stream", true)
                    // Ollama takes the temperature nested inside "options", not at the top level
                    // of the body.
                    if (temperature != null) put("options", JSONObject().put("temperature", temperature.toDouble()))
                    val msgArray = JSONArray()
                    // The combined prompt goes first as a system message. Unlike the Anthropic
                    // branch, every processed message follows it, including any with the system
                    // role.
                    if (systemPrompt.isNotBlank()) msgArray.put(JSONObject().put("role", "system").put("content", systemPrompt))
                    for (msg in processedMessages) msgArray.put(AiServiceSync.buildOllamaMessageJson(msg))
                    put("messages", msgArray)
                }
                val url = URL(endpoint)
                val conn = url.openConnection() as HttpURLConnection
                cancel.connection = conn
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                // Connect waits only 10 s, but each read may wait 120 s for the next data.
                conn.readTimeout = 120000
                val sb = StringBuilder()
                try {
                    conn.outputStream.use { os -> os.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                val l = line!!
                                if (cancel.cancelled?.get() == true) { onError(""); return }
                                // The reply is newline-delimited JSON with one complete object per
                                // line, so each non-blank line parses on its own and a bad line is
                                // simply skipped.
                                if (l.isBlank()) continue
                                try {
                                    val obj = JSONObject(l)
                                    val msg = obj.optJSONObject("message")
                                    val token = msg?.optString("content", "") ?: ""
                                    if (token.isNotEmpty()) { sb.append(token); onChunk(token) }
                                    // The final object has done set to true and carries the
                                    // counts. Usage is stored only if either count is above zero,
                                    // so 0 and 0 leave any earlier value unchanged.
                                    if (obj.optBoolean("done", false)) {
                                        val inTok = obj.optInt("prompt_eval_count", 0)
                                        val outTok = obj.optInt("eval_count", 0)
                                        if (inTok > 0 || outTok > 0) cancel.tokenUsage = AiCancelRegistry.TokenUsage(inTok, outTok)
                                        onComplete(AiServiceSync.stripThinking(sb.toString()))
                                        return
                                    }
                                } catch (_: Exception) {
                                    // Skip lines that fail to process
                                }
                            }
                        }
                        // A stream that closes without a done object still completes with the text
                        // gathered so far, unless the call was cancelled.
                        if (cancel.cancelled?.get() == true) { onError("") } else { onComplete(AiServiceSync.stripThinking(sb.toString())) }
                    } else {
                        if (cancel.cancelled?.get() == true) { onError(""); return }
                        val errBody = try {
                            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                        } catch (_: Exception) { null }
                        onError(AiServiceSync.friendlyHttpError(conn.responseCode, "Ollama", errBody))
                    }
                } catch (e: Exception) {
                    if (cancel.cancelled?.get() == true) { onError("") }
                    else onError(AiServiceSync.friendlyNetworkError("Ollama", e, isLocal = true))
                } finally {
                    conn.disconnect()
                }
            }

            "openai" -> {
                // User-configured OpenAI-compatible server
                val baseUrl = AiServiceSync.resolveOpenAiCompatBaseUrl(prefs)
                // Only the URL is required here; the key may be blank, since requiresApiKey is
                // false for this server.
                if (baseUrl.isEmpty()) { onError("[Set your OpenAI-compatible server URL in keyboard settings]"); return }
                val apiKey = SecureApiKeys.getKey("openai_compat_api_key")
                // This call sends the full chat-completions path built from the base URL, so the
                // configured URL is expected without "/v1".
                AiServiceSync.callOpenAICompatibleChatStream(
                    processedMessages, modelId, "$baseUrl/v1/chat/completions",
                    apiKey, "OpenAI-compatible", systemPrompt, onChunk, onComplete, onError, cancel,
                    requiresApiKey = false, usesLmStudioCheck = true, temperature = temperature,
                )
            }

            "openai-cloud" -> {
                // This branch and the next two share the same call shape and differ only in the
                // fixed endpoint, the stored key name and the label used in messages.
                AiServiceSync.callOpenAICompatibleChatStream(
                    processedMessages, modelId, "https://api.openai.com/v1/chat/completions",
                    SecureApiKeys.getKey("openai_api_key"), "OpenAI", systemPrompt, onChunk, onComplete, onError, cancel,
                    temperature = temperature,
                )
            }

            "groq" -> {
                AiServiceSync.callOpenAICompatibleChatStream(
                    processedMessages, modelId, "https://api.groq.com/openai/v1/chat/completions",
                    SecureApiKeys.getKey("groq_api_key"), "Groq", systemPrompt, onChunk, onComplete, onError, cancel,
                    temperature = temperature,
                )
            }

            "openrouter" -> {
                AiServiceSync.callOpenAICompatibleChatStream(
                    processedMessages, modelId, "https://openrouter.ai/api/v1/chat/completions",
                    SecureApiKeys.getKey("openrouter_api_key"), "OpenRouter", systemPrompt, onChunk, onComplete, onError, cancel,
                    temperature = temperature,
                )
            }

            else -> {
                try {
                    // This call gets the full model string, prefix included, rather than modelId,
                    // and it returns the whole reply at once.
                    val result = AiServiceSync.chatCompletionMultiTurn(processedMessages, model, prefs, cancel, temperature = temperature)
                    if (cancel.cancelled?.get() == true) { onError("") }
                    else if (result.startsWith("[") && result.endsWith("]")) { onError(result) }
                    else { onChunk(result); onComplete(result) }
                } catch (e: Exception) {
                    if (cancel.cancelled?.get() == true) { onError("") }
                    else onError(e.message ?: "Unknown error")
                }
            }
        }
    }
}
