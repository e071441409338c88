/*
 * Stand-in for the Ollama and OpenAI-compatible servers: a local HTTP server that tests start on
 * 127.0.0.1 (port 0) with the app's URL prefs pointed at it. No language model is rebuilt: the
 * reply is the last user message in upper case, computed from each request; when tools are offered
 * and the message asks for the date or time, the first reply calls get_datetime and the next one
 * adds the tool's result. A model whose name starts with "fail" answers HTTP 500, one starting with
 * "slow" answers once the test opens [gate]; [answered] counts the chat replies sent. Routes: /api/tags, /api/show, /api/chat (NDJSON stream),
 * /v1/models, /v1/chat/completions (SSE stream).
 */
package helium314.keyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class KeyboardStandInServer(val models: MutableList<String> = mutableListOf("llama3", "slowmodel", "failmodel")) : AutoCloseable {
    private lateinit var server: HttpServer
    val gate = java.util.concurrent.CountDownLatch(1)
    val answered = java.util.concurrent.atomic.AtomicInteger()
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"

    fun start(): KeyboardStandInServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when (exchange.requestURI.path) {
            "/api/tags" -> send(exchange, 200, JSONObject().put("models", JSONArray(models.map { JSONObject().put("name", it) })).toString())
            "/v1/models" -> send(exchange, 200, JSONObject().put("data", JSONArray(models.map { JSONObject().put("id", it) })).toString())
            "/api/show" -> if (body.optString("model") in models) send(exchange, 200, JSONObject().put("system", "")
                .put("details", JSONObject().put("parent_model", "")).put("parameters", "num_ctx 4096").toString())
                else send(exchange, 404, """{"error":"model not found"}""")
            "/api/chat", "/v1/chat/completions" -> chat(exchange, body, exchange.requestURI.path == "/api/chat")
            else -> send(exchange, 404, """{"error":"not found"}""")
        }
    }

    private fun chat(exchange: HttpExchange, body: JSONObject, ollama: Boolean) {
        val model = body.optString("model")
        if (model !in models) return send(exchange, 404, """{"error":"model '$model' not found"}""")
        if (model.startsWith("fail")) return send(exchange, 500, """{"error":"model '$model' failed"}""")
        if (model.startsWith("slow")) gate.await(10, java.util.concurrent.TimeUnit.SECONDS)
        val messages = body.getJSONArray("messages").let { m -> List(m.length()) { m.getJSONObject(it) } }
        val user = messages.last { it.getString("role") == "user" }.getString("content")
        val toolResult = messages.lastOrNull { it.getString("role") == "tool" }?.getString("content")
        val message = JSONObject().put("role", "assistant")
        if (body.has("tools") && toolResult == null && Regex("date|time", RegexOption.IGNORE_CASE).containsMatchIn(user)) {
            val function = JSONObject().put("name", "get_datetime").put("arguments", if (ollama) JSONObject() else "{}")
            message.put("content", "").put("tool_calls", JSONArray().put(JSONObject().put("id", "call_1").put("type", "function").put("function", function)))
        } else {
            message.put("content", user.uppercase() + if (toolResult != null) " ($toolResult)" else "")
        }
        if (!body.optBoolean("stream")) {
            return send(exchange, 200, (if (ollama) JSONObject().put("message", message).put("done", true)
                else JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message)))).toString())
        }
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        for (word in Regex("\\S+\\s*").findAll(message.getString("content")).map { it.value }) {
            val delta = JSONObject().put("role", "assistant").put("content", word)
            out.write((if (ollama) JSONObject().put("message", delta).put("done", false).toString() + "\n"
                else "data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta))) + "\n\n").toByteArray())
            out.flush()
        }
        out.write((if (ollama) JSONObject().put("done", true).toString() + "\n" else "data: [DONE]\n\n").toByteArray())
        answered.incrementAndGet()
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
