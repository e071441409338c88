/*
 * Stand-in for the update server (updates.example, downloads also as download.vendor.example): a
 * local HTTPS server on port 443 of this machine. The test hosts file (src/test/resources/hosts)
 * points both names at 127.0.0.1; start() makes a self-signed certificate for them with the JDK's
 * keytool and trusts it for HttpsURLConnection (the test trust store). It serves the catalogue
 * /api/v1/<app>.json, built from the releases published to it, and each published file under
 * /apps/<app>/<release id>/<name>. Anything else is 404.
 */
package helium314.keyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateStandInServer(private val app: String, private val port: Int = 443) : AutoCloseable {
    class Asset(val name: String, val channel: String, val bytes: ByteArray)
    private class Published(val version: String, val code: Long, val assets: List<Asset>)

    private val releases = mutableListOf<Published>()
    private var server: HttpsServer? = null
    /** Requests seen, as "METHOD path". */
    val requests = mutableListOf<String>()

    /** Adds a release; the newest published one is the catalogue's latest. */
    fun publish(version: String, code: Long, vararg assets: Asset) = synchronized(this) {
        releases += Published(version, code, assets.toList())
    }

    fun start(): UpdateStandInServer {
        val password = "stand-in".toCharArray()
        val store = File.createTempFile("updates", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
            "-storepass", String(password), "-keypass", String(password), "-alias", "server", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", "CN=updates.example",
            "-ext", "SAN=dns:updates.example,dns:download.vendor.example").redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = it.requestURI.path
        synchronized(this) { requests += "${it.requestMethod} $path" }
        val body = synchronized(this) { if (path == "/api/v1/$app.json") catalogue().toByteArray() else file(path) }
        if (body == null) it.sendResponseHeaders(404, -1)
        else {
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }

    private fun id(release: Published) = "${release.version}-${release.code}"

    private fun file(path: String): ByteArray? = releases.firstNotNullOfOrNull { release ->
        release.assets.firstOrNull { path == "/apps/$app/${id(release)}/${it.name}" }?.bytes
    }

    private fun catalogue(): String = JSONObject()
        .put("id", app)
        .put("latestByPlatform", JSONObject().put("android", releases.lastOrNull()?.let(::id) ?: ""))
        .put("releases", JSONArray(releases.map { release ->
            JSONObject().put("id", id(release)).put("version", release.version).put("assets", JSONArray(release.assets.map {
                JSONObject().put("name", it.name).put("platform", "android").put("channel", it.channel)
                    .put("url", "/apps/$app/${id(release)}/${it.name}")
                    .put("sha256", sha256(it.bytes)).put("size", it.bytes.size)
            }))
        }))
        .toString()

    override fun close() {
        server?.stop(0)
    }

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
