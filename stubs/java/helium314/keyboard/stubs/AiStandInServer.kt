/*
 * Stand-in for the outside AI servers the app talks to: an Ollama server (/api/tags, show, pull, create, delete,
 * generate, chat), an OpenAI-compatible server (/v1/models, /v1/chat/completions) and a Whisper server
 * (/v1/audio/transcriptions, model download and delete through /v1/models/{id}). No language model is rebuilt:
 * every reply is "You said: <last user text>" followed by what else the request carried ([images: n],
 * [system: ...], [temperature: t], [tool: result], [turns: n]), streamed word by word as NDJSON or SSE when asked,
 * with token counts. A request that offers tools and asks for the date or time gets a get_datetime call first.
 * The model list is kept in memory, so pull, create and delete change it. Models named "fail..." answer HTTP 500,
 * "slow..." ones wait for [gate]. Tests start it on 127.0.0.1 (port 0) and point the app's URL prefs at [url].
 */
package helium314.keyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class AiStandInServer(
    /** When set, /v1 routes answer 401 unless the request carries it as Bearer token. */
    var apiKey: String? = null,
) : Closeable {
    data class Model(val name: String, val parent: String = "", val system: String = "", val parameters: Map<String, Any> = emptyMap(), val vision: Boolean = false)

    /** Starts with two base models and one custom model derived from the first. */
    val models: MutableMap<String, Model> = ConcurrentHashMap<String, Model>().apply {
        listOf(Model("llama3.2:1b"), Model("qwen2.5:0.5b"), Model("helper:latest", "llama3.2:1b", "You are a helpful assistant.",
            mapOf("temperature" to 0.2, "num_ctx" to 4096))).forEach { put(it.name, it) }
    }
    /** Each request as "METHOD /path" with its JSON body (empty when it has none), in arrival order. */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /** Pause between streamed parts, so a test can stop a reply half way. */
    @Volatile var chunkDelayMs = 0L
    /** "slow..." models answer once this is opened. */
    val gate = CountDownLatch(1)
    /** Replies sent (in full, or until the client hung up). */
    val answered = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex ->
            try { handle(ex) } catch (e: java.io.IOException) { /* the client hung up (stop, cancel) */ }
            catch (e: Exception) { runCatching { send(ex, 500, JSONObject().put("error", e.toString())) } } finally { ex.close() }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun error(ex: HttpExchange, code: Int, message: String) = send(ex, code, JSONObject().put("error", message))

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val bytes = ex.requestBody.readBytes()
        val body = runCatching { JSONObject(String(bytes)) }.getOrDefault(JSONObject())
        requests.add("${ex.requestMethod} $path" to body)
        val name = body.optString("model").ifEmpty { body.optString("name") }
        if (path.startsWith("/v1/") && apiKey != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey")
            return error(ex, 401, "invalid api key")
        when {
            path == "/api/tags" -> send(ex, 200, JSONObject().put("models", JSONArray(models.values.sortedBy { it.name }.map {
                JSONObject().put("name", it.name).put("model", it.name).put("details", JSONObject().put("parent_model", it.parent))
            })))
            path == "/api/show" -> models[name]?.let { m ->
                send(ex, 200, JSONObject().put("system", m.system).put("details", JSONObject().put("parent_model", m.parent))
                    .put("parameters", m.parameters.entries.joinToString("\n") { "${it.key} ${it.value}" })
                    .put("capabilities", JSONArray(listOf("completion") + if (m.vision) listOf("vision") else emptyList())))
            } ?: notFound(ex, name)
            path == "/api/pull" -> pull(ex, name)
            path == "/api/create" -> when {
                !validName(name) -> error(ex, 400, "invalid model name")
                body.optString("from") !in models -> notFound(ex, body.optString("from"))
                else -> {
                    val p = body.optJSONObject("parameters") ?: JSONObject()
                    val full = if (':' in name) name else "$name:latest"
                    models[full] = Model(full, body.optString("from"), body.optString("system"), p.keys().asSequence().associateWith { p.get(it) })
                    send(ex, 200, JSONObject().put("status", "success"))
                }
            }
            path == "/api/delete" -> if (models.remove(name) != null) send(ex, 200, null) else notFound(ex, name)
            path == "/api/generate" -> answer(ex, name, JSONArray().put(JSONObject().put("role", "system").put("content", body.optString("system")))
                .put(JSONObject().put("role", "user").put("content", body.optString("prompt"))), body, ollama = true)
            path == "/api/chat" -> answer(ex, name, body.getJSONArray("messages"), body, ollama = true)
            path == "/v1/models" && ex.requestMethod == "GET" -> send(ex, 200, JSONObject().put("object", "list")
                .put("data", JSONArray(models.keys.sorted().map { JSONObject().put("id", it).put("object", "model") })))
            path.startsWith("/v1/models/") -> {
                val id = java.net.URLDecoder.decode(path.removePrefix("/v1/models/"), "UTF-8")
                when (ex.requestMethod) {
                    "POST" -> { models[id] = Model(id); send(ex, 200, JSONObject().put("id", id)) }
                    "DELETE" -> if (models.remove(id) != null) send(ex, 200, JSONObject().put("id", id).put("deleted", true)) else notFound(ex, id)
                    else -> send(ex, 405, null)
                }
            }
            path == "/v1/chat/completions" -> answer(ex, name, body.getJSONArray("messages"), body, ollama = false)
            path == "/v1/audio/transcriptions" -> {
                // no speech model here: the "transcript" names the audio it was given
                val model = Regex("name=\"model\"\\r\\n\\r\\n([^\\r]*)").find(String(bytes, Charsets.ISO_8859_1))?.groupValues?.get(1) ?: "whisper"
                send(ex, 200, JSONObject().put("text", "Transcribed ${bytes.size} bytes with $model"))
            }
            else -> error(ex, 404, "no route $path")
        }
    }

    private fun notFound(ex: HttpExchange, name: String) = error(ex, 404, "model '$name' not found")

    /** Streams pull progress lines; an invalid name gets an error line, as Ollama sends for an unknown model. */
    private fun pull(ex: HttpExchange, name: String) {
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter()
        out.write(JSONObject().put("status", "pulling manifest").toString() + "\n")
        if (!validName(name)) {
            out.write(JSONObject().put("error", "pull model manifest: file does not exist").toString() + "\n")
        } else {
            val total = 100L * (name.length + 1)
            for (step in 1..4) out.write(JSONObject().put("status", "pulling ${name.hashCode().toUInt().toString(16)}")
                .put("completed", total * step / 4).put("total", total).toString() + "\n")
            val full = if (':' in name) name else "$name:latest"
            models.putIfAbsent(full, Model(full))
            out.write(JSONObject().put("status", "success").toString() + "\n")
        }
        out.flush()
    }

    private fun validName(name: String) = name.matches(Regex("[a-z0-9][a-z0-9._/-]*(:[a-z0-9._-]+)?"))

    /** The text of a message, whether plain or in OpenAI content parts. */
    private fun text(m: JSONObject) = m.optJSONArray("content")?.let { c -> (0 until c.length()).map { c.getJSONObject(it) }
        .firstOrNull { it.optString("type") == "text" }?.optString("text") } ?: m.optString("content")

    private fun answer(ex: HttpExchange, model: String, messages: JSONArray, body: JSONObject, ollama: Boolean) {
        val m = models[model] ?: return notFound(ex, model)
        if (model.startsWith("fail")) return error(ex, 500, "model '$model' failed")
        if (model.startsWith("slow")) gate.await(10, TimeUnit.SECONDS)
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val images = all.sumOf { msg -> msg.optJSONArray("images")?.length()
            ?: msg.optJSONArray("content")?.let { c -> (0 until c.length()).count { c.getJSONObject(it).optString("type") == "image_url" } } ?: 0 }
        if (images > 0 && !m.vision) return error(ex, 400, "$model does not support images")
        val user = all.lastOrNull { it.optString("role") == "user" }?.let(::text).orEmpty()
        val system = all.filter { it.optString("role") == "system" && it.optString("content").isNotEmpty() }.joinToString(" | ") { it.optString("content") }
        val temperature = if (ollama) body.optJSONObject("options")?.opt("temperature") else body.opt("temperature")
        val tool = all.lastOrNull { it.optString("role") == "tool" }?.optString("content")
        val message = JSONObject().put("role", "assistant")
        if (body.has("tools") && tool == null && Regex("date|time", RegexOption.IGNORE_CASE).containsMatchIn(user)) {
            val function = JSONObject().put("name", "get_datetime").put("arguments", if (ollama) JSONObject() else "{}")
            message.put("content", "").put("tool_calls", JSONArray().put(JSONObject().put("id", "call_1").put("type", "function").put("function", function)))
        } else message.put("content", buildString {
            append("You said: ").append(user)
            if (images > 0) append(" [images: $images]")
            if (system.isNotEmpty()) append(" [system: $system]")
            if (temperature != null) append(" [temperature: $temperature]")
            if (tool != null) append(" [tool: $tool]")
            append(" [turns: ${all.count { it.optString("role") == "user" }}]")
        })
        val generate = ex.requestURI.path == "/api/generate"
        val parts = Regex("\\S+\\s*").findAll(message.getString("content")).map { it.value }.toList()
        val promptTokens = all.sumOf { text(it).split(" ").size }
        fun part(content: String, done: Boolean, msg: JSONObject = message): JSONObject = when {
            generate -> JSONObject().put("model", model).put("response", content).put("done", done)
            ollama -> JSONObject().put("model", model).put("message", JSONObject(msg.toString()).put("content", content)).put("done", done)
            else -> JSONObject().put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put(if (done) "message" else "delta", JSONObject(msg.toString()).put("content", content)).put("finish_reason", if (done) "stop" else null)))
        }.apply {
            if (done && ollama) put("prompt_eval_count", promptTokens).put("eval_count", parts.size)
            if (done && !ollama) put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", parts.size))
        }
        try {
            if (!body.optBoolean("stream", ollama)) return send(ex, 200, part(message.getString("content"), true))
            ex.responseHeaders.add("Content-Type", if (ollama) "application/x-ndjson" else "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            fun line(s: String) { out.write((s + "\n").toByteArray()); out.flush(); if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs) }
            for (p in parts.ifEmpty { listOf("") }) line(if (ollama) part(p, false).toString() else "data: ${part(p, false)}\n")
            if (ollama) line(part("", true, JSONObject().put("role", "assistant")).toString())
            else line("data: ${JSONObject().put("choices", JSONArray()).put("usage", part("", true).getJSONObject("usage"))}\n\ndata: [DONE]\n")
        } finally { answered.incrementAndGet() } // sent in full, or cut off by the client
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject?) {
        val bytes = (json?.toString() ?: "").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
