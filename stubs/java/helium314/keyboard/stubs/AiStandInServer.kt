/*
 * Stand-in for the outside AI servers the app talks to: an Ollama server (/api/...), an OpenAI-compatible
 * server (/v1/models, /v1/chat/completions) and a Whisper server (/v1/audio/transcriptions, model download and
 * delete through /v1/models/{id}). No language model is rebuilt: a reply is a plain deterministic text made
 * from the request's prompt. The model list is kept in memory, so pull, create and delete change it.
 * Tests start it on 127.0.0.1 (port 0) and point the app's URL prefs at [url].
 */
package helium314.keyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class AiStandInServer(
    /** When set, /v1 routes answer 401 unless the request carries it as Bearer token. */
    var apiKey: String? = null,
) : Closeable {
    data class Model(val name: String, val parent: String = "", val system: String = "", val parameters: Map<String, Any> = emptyMap())

    /** Starts with two base models and one custom model derived from the first. */
    val models: MutableMap<String, Model> = ConcurrentHashMap<String, Model>().apply {
        put("llama3.2:1b", Model("llama3.2:1b"))
        put("qwen2.5:0.5b", Model("qwen2.5:0.5b"))
        put("helper:latest", Model("helper:latest", "llama3.2:1b", "You are a helpful assistant.", mapOf("temperature" to 0.2, "num_ctx" to 4096)))
    }
    /** Request paths in arrival order, for tests that check which server was asked. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.toString())) } finally { ex.close() } }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${ex.requestMethod} $path")
        val bytes = ex.requestBody.readBytes()
        val body = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true && bytes.isNotEmpty()) JSONObject(String(bytes)) else JSONObject()
        val name = body.optString("model").ifEmpty { body.optString("name") }
        if (path.startsWith("/v1/") && apiKey != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey")
            return send(ex, 401, JSONObject().put("error", "invalid api key"))
        when {
            path == "/api/tags" -> send(ex, 200, JSONObject().put("models", JSONArray(models.values.sortedBy { it.name }.map {
                JSONObject().put("name", it.name).put("model", it.name).put("details", JSONObject().put("parent_model", it.parent))
            })))
            path == "/api/show" -> models[name]?.let { m ->
                send(ex, 200, JSONObject().put("system", m.system).put("details", JSONObject().put("parent_model", m.parent))
                    .put("parameters", m.parameters.entries.joinToString("\n") { "${it.key} ${it.value}" }))
            } ?: send(ex, 404, JSONObject().put("error", "model '$name' not found"))
            path == "/api/pull" -> pull(ex, name)
            path == "/api/create" -> when {
                !validName(name) -> send(ex, 400, JSONObject().put("error", "invalid model name"))
                body.optString("from") !in models -> send(ex, 404, JSONObject().put("error", "base model '${body.optString("from")}' not found"))
                else -> {
                    val p = body.optJSONObject("parameters") ?: JSONObject()
                    val full = if (':' in name) name else "$name:latest"
                    models[full] = Model(full, body.optString("from"), body.optString("system"), p.keys().asSequence().associateWith { p.get(it) })
                    send(ex, 200, JSONObject().put("status", "success"))
                }
            }
            path == "/api/delete" -> if (models.remove(name) != null) send(ex, 200, null)
                else send(ex, 404, JSONObject().put("error", "model '$name' not found"))
            path == "/api/generate" -> answer(ex, name, body.optString("prompt"), body.optBoolean("stream", true), ollama = true)
            path == "/api/chat" -> answer(ex, name, lastUserText(body), body.optBoolean("stream", true), ollama = true)
            path == "/v1/models" && ex.requestMethod == "GET" -> send(ex, 200, JSONObject().put("object", "list")
                .put("data", JSONArray(models.keys.sorted().map { JSONObject().put("id", it).put("object", "model") })))
            path.startsWith("/v1/models/") -> {
                val id = java.net.URLDecoder.decode(path.removePrefix("/v1/models/"), "UTF-8")
                when (ex.requestMethod) {
                    "POST" -> { models[id] = Model(id); send(ex, 200, JSONObject().put("id", id)) }
                    "DELETE" -> if (models.remove(id) != null) send(ex, 200, JSONObject().put("id", id).put("deleted", true))
                        else send(ex, 404, JSONObject().put("error", "model '$id' not found"))
                    else -> send(ex, 405, null)
                }
            }
            path == "/v1/chat/completions" -> answer(ex, name, lastUserText(body), body.optBoolean("stream", false), ollama = false)
            path == "/v1/audio/transcriptions" -> {
                // no speech model here: the "transcript" names the audio it was given
                val model = Regex("name=\"model\"\\r\\n\\r\\n([^\\r]*)").find(String(bytes, Charsets.ISO_8859_1))?.groupValues?.get(1) ?: "whisper"
                send(ex, 200, JSONObject().put("text", "Transcribed ${bytes.size} bytes with $model"))
            }
            else -> send(ex, 404, JSONObject().put("error", "no route $path"))
        }
    }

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
            models.putIfAbsent(if (':' in name) name else "$name:latest", Model(if (':' in name) name else "$name:latest"))
            out.write(JSONObject().put("status", "success").toString() + "\n")
        }
        out.flush()
    }

    private fun validName(name: String) = name.matches(Regex("[a-z0-9][a-z0-9._/-]*(:[a-z0-9._-]+)?"))

    private fun lastUserText(body: JSONObject): String {
        val messages = body.optJSONArray("messages") ?: return ""
        for (i in messages.length() - 1 downTo 0) {
            val m = messages.getJSONObject(i)
            if (m.optString("role") == "user") return m.optString("content")
        }
        return ""
    }

    /** The stand-in "model": it answers with the prompt's words in reverse order, signed with the model name. */
    fun reply(model: String, prompt: String): String = "$model: " + prompt.trim().split(Regex("\\s+")).reversed().joinToString(" ")

    private fun answer(ex: HttpExchange, model: String, prompt: String, stream: Boolean, ollama: Boolean) {
        if (ollama && model !in models) return send(ex, 404, JSONObject().put("error", "model '$model' not found"))
        val text = reply(model, prompt)
        val chunks = text.split(" ").mapIndexed { i, w -> if (i == 0) w else " $w" }
        fun ollamaPart(t: String, done: Boolean) = if (ex.requestURI.path == "/api/generate") JSONObject().put("model", model).put("response", t).put("done", done)
            else JSONObject().put("model", model).put("message", JSONObject().put("role", "assistant").put("content", t)).put("done", done)
        if (!stream) return send(ex, 200, if (ollama) ollamaPart(text, true)
            else JSONObject().put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", text)).put("finish_reason", "stop"))))
        ex.responseHeaders.add("Content-Type", if (ollama) "application/x-ndjson" else "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter()
        for (c in chunks) {
            if (ollama) out.write(ollamaPart(c, false).toString() + "\n")
            else out.write("data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("delta", JSONObject().put("content", c)))).toString() + "\n\n")
            out.flush()
        }
        out.write(if (ollama) ollamaPart("", true).toString() + "\n" else "data: [DONE]\n\n")
        out.flush()
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject?) {
        val bytes = (json?.toString() ?: "").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
