/*
 * Keeps one shared Ktor client, plus the API key and base URL it talks to, and rebuilds or
 * replaces that client when settings change. configure or installTestClient must run first. Until
 * then getModels and streamChat fail with "ApiClient not configured.", and streamChat reads the
 * same client and URL through streamChatBlock. The fields are @Volatile, so a thread that calls
 * after a swap sees the new values. After every swap the previous client is closed.
 */
package chat.noko.core.api

import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ModelsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object ApiClient {
    @Volatile
    private var apiKey: String = ""

    @Volatile
    internal var currentBaseUrl: String = ""

    @Volatile
    internal var client: HttpClient? = null

    @Volatile
    private var debugLogging: Boolean = false

    /**
     * Debug logging is read only here, at build time, so changing it needs a rebuild.
     */
    private fun buildClient(): HttpClient =
        createPinnedHttpClient {
            // Non-2xx responses come back as normal responses, and getModels and streamChatBlock
            // turn them into ApiException themselves.
            expectSuccess = false

            install(ContentNegotiation) {
                json(json)
            }

            install(Logging) {
                level = if (debugLogging) LogLevel.HEADERS else LogLevel.NONE
                // Keep the API key out of header logs.
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }

            install(HttpTimeout) {
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 120_000
            }

            install(SSE)

            defaultRequest {
                headers {
                    // This block runs for each request, so it reads the current apiKey, and a
                    // key-only change needs no rebuild.
                    if (apiKey.isNotBlank()) {
                        append("Authorization", "Bearer $apiKey")
                    }
                    append("X-Title", "Noko")
                }
            }
        }

    fun configure(
        key: String,
        baseUrl: String,
        debug: Boolean = false,
    ) {
        // Nothing changed, so the live client is kept.
        if (key == apiKey && baseUrl == currentBaseUrl && client != null && debug == debugLogging) return
        // Only the key differs, so storing it is enough.
        if (baseUrl == currentBaseUrl && debug == debugLogging && client != null) {
            apiKey = key
            return
        }
        apiKey = key
        currentBaseUrl = baseUrl
        debugLogging = debug
        // The new client is published before the old one is closed.
        val old = client
        client = buildClient()
        old?.close()
    }

    fun evictConnectionPool() {
        val old = client
        // A blank base URL leaves no client, so later calls report "not configured".
        client = if (currentBaseUrl.isNotBlank()) buildClient() else null
        old?.close()
    }

    /**
     * Test-only injection point: swaps the live [HttpClient] for one supplied
     * by a test.
     */
    internal fun installTestClient(
        testClient: HttpClient,
        baseUrl: String,
    ) {
        client?.close()
        client = testClient
        currentBaseUrl = baseUrl
        apiKey = "test"
    }

    suspend fun getModels(): ModelsResponse {
        val activeClient = client ?: error("ApiClient not configured.")
        val baseUrl = currentBaseUrl.trimEnd('/')
        val response = activeClient.get("$baseUrl/models")
        if (response.status.isSuccess()) {
            return response.body()
        }
        // If the error body can't be read, "" is used, which still gives a status-based message.
        val errorBody = runCatching { response.bodyAsText() }.getOrDefault("")
        throw ApiException(
            humanizeHttpError(response.status.value, errorBody),
            response.status.value,
            parseErrorCode(errorBody),
        )
    }

    fun streamChat(request: ChatRequest): Flow<StreamEvent> = callbackFlow(streamChatBlock(request))
}
