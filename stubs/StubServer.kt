/*
 * Noko server stand-in (test/dev only, not the real backend): a small working replacement of the
 * app's backend on 127.0.0.1, built on the JDK's com.sun.net.httpserver with a thread pool and
 * kotlinx.serialization, keeping every account, session, usage counter and Explore card in memory.
 * Start it from the command line (`main`, port argument, default 8080) or in-process from tests
 * with `StubServer.start(port = 0)`.
 */
package chat.noko.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A non-2xx answer: `{"error":{"code","message"}}` with [status]. */
class StubHttpError(val status: Int, val code: String, message: String) : Exception(message)

/** One request as the routes see it. */
class StubCall(val exchange: HttpExchange, val port: Int) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
    /** Path segments, decoded. */
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
    /** Query parameters; repeated keys keep every value in order. */
    val query: Map<String, List<String>> = (exchange.requestURI.rawQuery ?: "").split('&')
        .filter { it.isNotEmpty() }
        .map { p -> p.substringBefore('=').let { URLDecoder.decode(it, Charsets.UTF_8) } to URLDecoder.decode(p.substringAfter('=', ""), Charsets.UTF_8) }
        .groupBy({ it.first }, { it.second })
    /** Absolute base of this server as the client addressed it (for media URLs). */
    val base: String = "http://" + (exchange.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() } ?: "127.0.0.1:$port")
    val userAgent: String = exchange.requestHeaders.getFirst("User-Agent") ?: ""
    val contentType: String = exchange.requestHeaders.getFirst("Content-Type") ?: ""
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun param(name: String): String? = query[name]?.firstOrNull()

    /** The body as a JSON object; 400 `invalid_request` when it is not one. */
    fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }
        .getOrElse { throw StubHttpError(400, "invalid_request", "Body must be a JSON object") }

    fun respondJson(status: Int, value: JsonElement) = respondBytes(status, "application/json; charset=utf-8", value.toString().toByteArray())

    fun respondNoContent() {
        exchange.sendResponseHeaders(204, -1)
        exchange.close()
    }

    fun respondBytes(status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    fun respondError(status: Int, code: String, message: String) = respondJson(
        status,
        buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } },
    )
}

/**
 * The running stand-in. [url] is `http://127.0.0.1:<port>`; [settings] may be changed while it
 * runs; [stop] ends it.
 */
class StubServer private constructor(
    private val server: HttpServer,
    private val pool: ExecutorService,
    val settings: StubSettings,
    val state: StubState,
) {
    /** The port actually bound (useful after `start(port = 0)`). */
    val port: Int get() = server.address.port

    /** Base address for the app: `http://127.0.0.1:<port>`. */
    val url: String get() = "http://127.0.0.1:$port"

    /** Stops listening and ends the worker threads (open chat streams are cut). */
    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val call = StubCall(exchange, port)
        try {
            val handled = StubAuthRoutes.route(call, state, settings) ||
                StubChatRoutes.route(call, state, settings) ||
                StubExploreRoutes.route(call, state)
            if (!handled) throw StubHttpError(404, "not_found", "No route for ${call.method} ${call.path}")
        } catch (e: StubHttpError) {
            runCatching { call.respondError(e.status, e.code, e.message ?: "") }
        } catch (e: java.io.IOException) {
            // The client went away (e.g. a stopped chat stream); nothing to answer.
            exchange.close()
        } catch (e: Exception) {
            System.err.println("stub: ${call.method} ${call.path} failed: $e")
            runCatching { call.respondError(500, "internal", e.toString()) }
        }
    }

    companion object {
        /** Starts a stand-in on 127.0.0.1:[port] (0 = any free port) and returns it running. */
        fun start(port: Int = 0, settings: StubSettings = StubSettings()): StubServer {
            val state = StubState(settings)
            // Read now so a missing data file stops the start instead of failing later requests.
            state.taxonomy
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            // Chat streams stay open while other calls run, so requests are served in parallel.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "noko-stub").apply { isDaemon = true } }
            http.executor = pool
            val stub = StubServer(http, pool, settings, state)
            http.createContext("/") { stub.handle(it) }
            http.start()
            return stub
        }

        /** Command line: `[port] [options]`, see [StubSettings.fromArgs]. Runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val (port, settings) = StubSettings.fromArgs(args)
            val stub = start(port, settings)
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("Noko server stand-in listening on ${stub.url}" +
                (settings.approveDevicesFor?.let { " (device codes approved for '$it')" } ?: ""))
            CountDownLatch(1).await()
        }
    }
}
