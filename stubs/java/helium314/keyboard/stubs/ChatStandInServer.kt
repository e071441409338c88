package helium314.keyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

/**
 * Stand-in for an Ollama server (/api/tags, /api/show, /api/chat) and an OpenAI-compatible server
 * (/v1/models, /v1/chat/completions) on 127.0.0.1, for tests. No language model is rebuilt: the reply is
 * computed from the request (the last user message, the system prompt, the temperature and the images
 * it carries) and streamed word by word in each API's wire format (NDJSON, SSE). The model list is kept
 * in memory, each model with its Ollama capabilities.
 */
class ChatStandInServer private constructor(private val server: HttpServer) {
    /** Model name → capabilities, as /api/show reports them. */
    val models = linkedMapOf("llama3:8b" to setOf("completion"), "llava:7b" to setOf("completion", "vision"))
    /** Pause between streamed words, so a test can stop a reply half way. */
    @Volatile var chunkDelayMs = 0L
    /** Each request's path and JSON body, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Pair<String, JSONObject?>>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        requests += ex.requestURI.path to body
        when (ex.requestURI.path) {
            "/api/tags" -> json(ex, 200, JSONObject().put("models", JSONArray(models.keys.map { JSONObject().put("name", it).put("model", it) })))
            "/v1/models" -> json(ex, 200, JSONObject().put("object", "list").put("data", JSONArray(models.keys.map { JSONObject().put("id", it).put("object", "model") })))
            "/api/show" -> {
                val caps = models[body!!.getString("name")] ?: return json(ex, 404, JSONObject().put("error", "model '${body.getString("name")}' not found"))
                json(ex, 200, JSONObject().put("capabilities", JSONArray(caps)).put("details", JSONObject().put("parent_model", "")).put("system", "").put("parameters", ""))
            }
            "/api/chat", "/v1/chat/completions" -> chat(ex, body!!, ex.requestURI.path == "/api/chat")
            else -> json(ex, 404, JSONObject().put("error", "404 page not found"))
        }
    }

    private fun chat(ex: HttpExchange, body: JSONObject, ollama: Boolean) {
        val model = body.getString("model")
        val caps = models[model]
        if (caps == null) {
            val msg = "model \"$model\" not found, try pulling it first"
            return json(ex, 404, if (ollama) JSONObject().put("error", msg) else JSONObject().put("error", JSONObject().put("message", msg)))
        }
        val messages = body.getJSONArray("messages")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val images = all.sumOf { m -> m.optJSONArray("images")?.length() ?: (m.optJSONArray("content")?.let { c -> (0 until c.length()).count { c.getJSONObject(it).optString("type") == "image_url" } } ?: 0) }
        if (images > 0 && "vision" !in caps) return json(ex, 400, JSONObject().put("error", "$model does not support images"))
        val lastUser = all.last { it.getString("role") == "user" }.let { m ->
            m.optJSONArray("content")?.let { c -> (0 until c.length()).map { c.getJSONObject(it) }.firstOrNull { it.optString("type") == "text" }?.optString("text") } ?: m.optString("content")
        }
        val system = all.filter { it.getString("role") == "system" }.joinToString(" | ") { it.optString("content") }
        val temperature = if (ollama) body.optJSONObject("options")?.opt("temperature") else body.opt("temperature")
        val reply = buildString {
            append("You said: ").append(lastUser)
            if (images > 0) append(" [images: $images]")
            if (system.isNotEmpty()) append(" [system: $system]")
            if (temperature != null) append(" [temperature: $temperature]")
            append(" [turns: ${all.count { it.getString("role") == "user" }}]")
        }
        val words = reply.split(" ").mapIndexed { i, w -> if (i == 0) w else " $w" }
        ex.responseHeaders.add("Content-Type", if (ollama) "application/x-ndjson" else "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                fun send(line: String) { out.write((line + "\n").toByteArray()); out.flush(); if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs) }
                for (w in words) {
                    if (ollama) send(JSONObject().put("model", model).put("message", JSONObject().put("role", "assistant").put("content", w)).put("done", false).toString())
                    else send("data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", JSONObject().put("content", w)))) + "\n")
                }
                val promptTokens = all.sumOf { it.optString("content").split(" ").size }
                if (ollama) send(JSONObject().put("model", model).put("message", JSONObject().put("role", "assistant").put("content", ""))
                    .put("done", true).put("prompt_eval_count", promptTokens).put("eval_count", words.size).toString())
                else {
                    send("data: " + JSONObject().put("choices", JSONArray()).put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", words.size)) + "\n")
                    send("data: [DONE]\n")
                }
            }
        } catch (_: java.io.IOException) { /* the client hung up (stop) */ }
    }

    private fun json(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(): ChatStandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val s = ChatStandInServer(http)
            http.createContext("/") { ex -> try { s.route(ex) } catch (e: Exception) { ex.close() } }
            http.executor = java.util.concurrent.Executors.newCachedThreadPool()
            http.start()
            return s
        }
    }
}
