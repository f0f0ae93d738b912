/*
 * Drives ApiClient.streamChat the way the chat screen does. It signs in through AuthManager,
 * resolves an ApiContext, configures ApiClient with its bearer and base URL, then collects the
 * event flow. Most tests talk to StubServer, whose settings change pacing and limits, while the
 * last one uses a bare JDK HttpServer. setUp points NokoConfig at a new stub on a new temporary
 * home, and tearDown signs out before stopping it.
 */
package chat.noko.core.api

import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ChatRequestMessage
import chat.noko.model.api.ReasoningConfig
import chat.noko.model.api.WireCharacter
import chat.noko.model.api.WireModifiers
import chat.noko.model.api.WirePersona
import chat.noko.stubs.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** Streaming chat through [ApiClient] as the chat screen uses it, against the server stand-in. */
class ApiClientStreamTest {
    private lateinit var stub: StubServer

    /**
     * Internal thoughts and reasoning are both switched on, so the stream is expected to carry
     * those events next to the reply.
     */
    private val request = ChatRequest(
        model = "yume",
        messages = listOf(ChatRequestMessage("user", "Shall we explore the old lighthouse tonight?")),
        persona = WirePersona("Haru"),
        character = WireCharacter("Mika", personality = "Curious and brave."),
        modifiers = WireModifiers(internalThoughts = true),
        reasoning = ReasoningConfig(enabled = true),
    )

    @BeforeTest
    fun setUp() {
        System.setProperty("user.home", Files.createTempDirectory("noko-chat-test").toString())
        stub = StubServer.start()
        // A zero frame delay lets the stub send its frames without pausing between them.
        stub.settings.frameDelayMs = 0
        NokoConfig.install(isDebug = false, releaseApiServer = stub.url)
    }

    @AfterTest
    fun tearDown() {
        runBlocking { AuthManager.signOut() }
        stub.stop()
    }

    /** Signs in and points [ApiClient] at the inference base, as the chat screen's send does. */
    private suspend fun signInAndConfigure() {
        AuthManager.devLogin("haru@example.com")
        val ctx = ApiContext.resolveFresh()
        // The test needs the context routed through the server, whose bearer and base URL are then
        // handed to ApiClient.
        assertTrue(ctx.viaServer)
        ApiClient.configure(ctx.bearer, ctx.baseUrl)
    }

    @Test
    fun chatStreamYieldsReasoningThoughtsContentAndUsage() = runBlocking<Unit> {
        signInAndConfigure()
        val events = ApiClient.streamChat(request).toList()

        val reasoning = events.filterIsInstance<StreamEvent.Reasoning>().joinToString("") { it.text }
        val thoughts = events.filterIsInstance<StreamEvent.InternalThoughts>().joinToString("") { it.text }
        val content = events.filterIsInstance<StreamEvent.Content>().joinToString("") { it.text }
        assertTrue(reasoning.isNotBlank())
        assertTrue(thoughts.isNotBlank())
        assertTrue(content.isNotBlank())
        // The <it> tags never leak into the visible reply.
        assertTrue("<it>" !in content && "</it>" !in content, content)
        // The usage event is expected to be the last one, after all text events.
        val usage = assertIs<StreamEvent.Usage>(events.last())
        assertTrue(usage.promptTokens > 0 && usage.completionTokens > 0)

        // The day's usage read back afterwards counts this chat.
        val snapshot = AuthManager.fetchUsage(force = true)
        // The fetched day totals equal this one stream's token counts exactly, since each test
        // starts its own stub.
        assertEquals(usage.promptTokens.toLong(), snapshot.prompt_tokens)
        assertEquals(usage.completionTokens.toLong(), snapshot.completion_tokens)
        assertTrue(snapshot.cost_used_micros > 0)
    }

    @Test
    fun errorStatusesReachTheCallerAsTheirMessages() = runBlocking<Unit> {
        signInAndConfigure()
        // A zero daily limit makes the next request fail with HTTP 402; the ApiException carries
        // the status, the error code and the message.
        stub.settings.dailyLimitMicros = 0
        val quota = assertFailsWith<ApiException> { ApiClient.streamChat(request).toList() }
        assertEquals(402, quota.httpStatus)
        assertEquals("quota_exceeded", quota.errorCode)
        assertEquals("Daily usage limit exceeded.", quota.message)

        val unknown = assertFailsWith<ApiException> { ApiClient.streamChat(request.copy(model = "nope")).toList() }
        assertEquals(400, unknown.httpStatus)
        assertEquals("Unknown model: nope", unknown.message)

        // Keeping the base URL but swapping in an invalid token yields a 401 with a fixed sign-in
        // message.
        ApiClient.configure("not-a-token", ApiClient.currentBaseUrl)
        val expired = assertFailsWith<ApiException> { ApiClient.streamChat(request).toList() }
        assertEquals(401, expired.httpStatus)
        assertEquals("Session expired — sign in again", expired.message)
    }

    @Test
    fun errorSentInsideTheStreamEndsItWithItsOwnMessage() = runBlocking<Unit> {
        // A provider error arriving mid-stream (the stand-in never sends one): one content frame,
        // then an error frame, on a 200 event stream.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            // A length of 0 makes HttpServer send the body chunked, and closing the body in use
            // ends the response after the two frames.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use {
                it.write("data: {\"choices\":[{\"delta\":{\"content\":\"Hi\"}}]}\n\n".toByteArray())
                it.write("data: {\"error\":{\"message\":\"Insufficient credit balance\",\"code\":402}}\n\n".toByteArray())
            }
        }
        server.start()
        try {
            ApiClient.configure("key", "http://127.0.0.1:${server.address.port}/v1")
            val seen = mutableListOf<StreamEvent>()
            // Collecting into seen instead of toList keeps the events that arrived before the
            // exception, so the test can check that the Hi content was delivered first.
            val e = assertFailsWith<ApiException> { ApiClient.streamChat(request).collect { seen += it } }
            // The frame's own text is not passed through as it stands: the expected message is
            // Insufficient credits.
            assertEquals("Insufficient credits", e.message)
            assertEquals(listOf<StreamEvent>(StreamEvent.Content("Hi")), seen)
        } finally {
            server.stop(0)
        }
    }
}
