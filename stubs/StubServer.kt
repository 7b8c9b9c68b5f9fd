/*
 * Local stand-in, not the real services: one small HTTPS server on this machine that answers the
 * hosts the app calls (the app-config host, the API, the log service and the update channel), so
 * that the app's own network code runs unchanged. stubs/hosts maps those names to 127.0.0.1 and
 * stubs/make-cert.sh makes the certificate the JVM is told to trust (see README). State is kept in
 * memory and every answer is computed from the requests received.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as a route sees it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
    val json: JsonObject by lazy { JsonParser.parseString(String(body).ifBlank { "{}" }).asJsonObject }
    fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
    var userId: String? = null

    /** The parts of a multipart body, by name. */
    val parts: Map<String, ByteArray> by lazy {
        val boundary = headers["content-type"]?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return@lazy emptyMap()
        String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }
    fun part(name: String): String? = parts[name]?.toString(Charsets.UTF_8)
}

/** An answer: a JSON value wrapped in the envelope, raw bytes, or a stream written until the app hangs up. */
class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap(),
    val stream: ((java.io.OutputStream) -> Unit)? = null)

class StubError(val status: Int, val code: Int, message: String, val details: Any? = null) : RuntimeException(message)

object StubServer {
    const val API_HOST = "api.stub.example"
    const val BASE_URL = "https://$API_HOST/"
    const val PASSWORD = "changeit"

    val gson: Gson = GsonBuilder().create()
    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: (Call, List<String>) -> Reply)
    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null
    /** Every request seen, as "METHOD /path"; like all state here, guarded by this object. */
    val log = mutableListOf<String>()

    fun route(method: String, pattern: String, auth: Boolean = true, handle: (Call, List<String>) -> Reply) {
        routes += Route(method, Regex(pattern), auth, handle)
    }

    /** Every time the stand-in sends: UTC, always with three fractional digits, as the app's parsers read it. */
    fun time(at: Instant = Instant.now()): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(at)
    fun ok(data: Any?): Reply = json(200, mapOf("code" to 0, "message" to "ok", "data" to data, "request_id" to UUID.randomUUID().toString()))
    fun json(status: Int, value: Any?): Reply = Reply(status, gson.toJson(value).toByteArray())
    fun fail(status: Int, code: Int, message: String): Nothing = throw StubError(status, code, message)

    init {
        StubAccounts.register()
        StubMoney.register()
        StubCatalog.register()
        StubShows.register()
        StubLease.register()
    }

    /** Starts once per JVM; the certificate comes from make-cert.sh's keystore. */
    @Synchronized
    fun start(port: Int = 443, keystore: File = File(System.getProperty("stub.keystore", "target/stubs/keystore.p12"))) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val call = Call(exchange.requestMethod, uri.rawPath, query, headers, exchange.requestBody.readBytes())
        synchronized(this) { log += "${call.method} ${call.path}" }
        val reply = try {
            val match = synchronized(this) {
                routes.firstNotNullOfOrNull { r -> r.pattern.matchEntire(call.path)?.takeIf { r.method == call.method }?.let { r to it } }
            } ?: fail(404, 40400, "接口不存在")
            val (route, result) = match
            if (route.auth) call.userId = StubAccounts.authenticate(call)
            synchronized(this) { route.handle(call, result.groupValues.drop(1)) }
        } catch (e: StubError) {
            json(e.status, mapOf("code" to e.code, "message" to e.message, "details" to e.details))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.stream != null) 0 else if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        reply.stream?.let { runCatching { it(exchange.responseBody) } }
    }
}

/** Runs the stand-in alone: `mvn test-compile exec:java@stub` (see README). */
fun main() {
    StubServer.start()
    println("stand-in listening on https://127.0.0.1:443 (${StubServer.BASE_URL}, https://app-config.example/appconfig.json)")
    Thread.currentThread().join()
}
