/*
 * Swaps ApiClient onto a client built over a given engine, with a fixed base URL and 5-second
 * timeouts. installTestClient sets the stored key to "test", but this client's default headers
 * carry only X-Title, so no Authorization header is sent.
 */
package chat.noko.core.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.sse.SSE
import io.ktor.serialization.kotlinx.json.json

/**
 * Test seam — lets tests point [ApiClient] at a given [HttpClientEngine].
 */
object ApiClientTestSupport {
    fun installEngine(engine: HttpClientEngine) {
        ApiClient.installTestClient(HttpClient(engine) {
            // As in ApiClient, error statuses are returned and not thrown, so the error paths are
            // exercised.
            expectSuccess = false
            install(ContentNegotiation) { json(json) }
            install(SSE)
            install(HttpTimeout) {
                connectTimeoutMillis = 5_000
                socketTimeoutMillis = 5_000
            }
            defaultRequest {
                headers {
                    append("X-Title", "Noko")
                }
            }
        }, "https://test.local/v1")
    }
}
