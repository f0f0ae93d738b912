/*
 * Typed client for the Explore HTTP endpoints. Every endpoint call goes through request(), which
 * joins the base URL and path, adds a bearer header when a token is given, and passes the response
 * to checked(). checked() turns any non-2xx status into an ExploreApiException through
 * throwForStatus. Success bodies are decoded by the ContentNegotiation JSON plugin. The companion
 * caches one instance for the current NokoConfig.apiServerBase and closes the old client when that
 * value changes.
 */
package chat.noko.core.api

import chat.noko.core.platform.NokoConfig
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreListPage
import chat.noko.model.ExploreSort
import chat.noko.model.ExploreTaxonomy
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Typed client for the Explore endpoints (/v1/explore/...). Non-2xx responses
 *  are turned into ExploreApiException. */
class ExploreApi(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')
    private val client: HttpClient = createPinnedHttpClient {
        // Ktor's own non-2xx exceptions are switched off, so checked() is the only place where
        // status codes become errors.
        expectSuccess = false
        // The argument is the package-level json value from ApiJson, not the plugin function with
        // the same name.
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        defaultRequest { header("X-Title", "Noko") }
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        token: String? = null,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val resp = client.request("$base$path") {
            this.method = method
            // With a null token no Authorization header is sent, which is how the read endpoints
            // run anonymously.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            // The caller's block runs after the method and auth header are set, so it can add
            // parameters or a body on top of them.
            block()
        }
        return checked(resp)
    }

    private suspend fun checked(resp: HttpResponse): HttpResponse {
        // The error body is read as text so throwForStatus can pull a server message and code out
        // of it.
        if (!resp.status.isSuccess()) throwForStatus(resp.status, resp.bodyAsText())
        return resp
    }

    // ─── Reads ──────────────────────────────────────────────────

    suspend fun list(
        sort: ExploreSort = ExploreSort.Recent,
        tags: List<String> = emptyList(),
        cursor: String? = null,
        limit: Int = 24,
    ): ExploreListPage {
        val resp = request(HttpMethod.Get, "/v1/explore/characters") {
            parameter("sort", sort.wire)
            // Blank tags are dropped, and each remaining tag becomes its own repeated parameter.
            // For example, ["a", "", "b"] gives tag=a&tag=b.
            tags.filter { it.isNotBlank() }.forEach { parameter("tag", it) }
            // A null or blank cursor is left out, which requests the first page.
            if (!cursor.isNullOrBlank()) parameter("cursor", cursor)
            parameter("limit", limit)
        }
        return resp.body()
    }

    suspend fun tags(): ExploreTaxonomy {
        val resp = request(HttpMethod.Get, "/v1/explore/tags")
        return resp.body()
    }

    suspend fun get(id: String): ExploreCard {
        val resp = request(HttpMethod.Get, "/v1/explore/characters/$id")
        return resp.body()
    }

    /** POST; returns the card to import. */
    suspend fun download(accessToken: String, id: String): ExploreCard {
        val resp = request(HttpMethod.Post, "/v1/explore/$id/download", accessToken)
        return resp.body()
    }

    /** Raw avatar bytes from the given URL. */
    suspend fun fetchAvatarBytes(url: String): ByteArray {
        // The URL is used as given, without the base or an auth header, but the status is still
        // checked and the default X-Title header still applies.
        val resp = checked(client.get(url))
        return resp.body<ByteArray>()
    }

    // ─── Active (authenticated) ─────────────────────────────────

    /** Multipart: `card` part = JSON meta,
     *  `image` part = PNG/JPEG/WEBP bytes. */
    suspend fun submit(
        accessToken: String,
        meta: SubmitMeta,
        imageBytes: ByteArray,
        imageMime: String,
    ): SubmitResponse {
        val cardJson = Json.encodeToString(SubmitMeta.serializer(), meta)
        // Any MIME type other than PNG or WEBP maps to ".jpg". For example, "image/gif" gives
        // ".jpg".
        val ext = when (imageMime) { "image/png" -> ".png"; "image/webp" -> ".webp"; else -> ".jpg" }
        val resp = request(HttpMethod.Post, "/v1/explore/submit", accessToken) {
            setBody(
                MultiPartFormDataContent(formData {
                    append("card", cardJson, headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()))
                    append("image", imageBytes, Headers.build {
                        append(HttpHeaders.ContentType, imageMime)
                        // The uploaded file name is "master" plus the extension, for example
                        // master.webp.
                        append(HttpHeaders.ContentDisposition, "filename=\"master$ext\"")
                    })
                })
            )
        }
        return resp.body()
    }

    suspend fun report(accessToken: String, id: String, reason: String) {
        request(HttpMethod.Post, "/v1/explore/$id/report", accessToken) {
            // The JSON content type tells ContentNegotiation to serialize ReportRequest as JSON.
            contentType(ContentType.Application.Json)
            setBody(ReportRequest(reason))
        }
    }

    suspend fun myCharacters(accessToken: String): List<MineCard> {
        val resp = request(HttpMethod.Get, "/v1/explore/mine", accessToken)
        // The response wraps the list, so only its cards field is returned.
        return resp.body<MineListResponse>().cards
    }

    suspend fun deleteCharacter(accessToken: String, id: String) {
        // The response body is ignored; a failure shows up only as the exception thrown by
        // checked().
        request(HttpMethod.Delete, "/v1/explore/$id", accessToken)
    }

    fun close() = client.close()

    /**
     * This always throws. Statuses 401, 404 and 5xx use fixed messages even when the server sends
     * its own. 400, 403 and 429 prefer the parsed server message over their defaults. Any other
     * status gives, for example, "Request failed (418)" when no message can be parsed.
     */
    private fun throwForStatus(status: HttpStatusCode, body: String): Nothing {
        val parsed = parseWireError(body)
        val msg = when (status.value) {
            401 -> "Sign-in expired"
            403 -> parsed?.message ?: "Not allowed"
            429 -> parsed?.message ?: "Slow down — try again in a moment"
            400 -> parsed?.message ?: "Invalid request"
            404 -> "Not found"
            in 500..599 -> "Server is having issues, try again later"
            else -> parsed?.message ?: "Request failed (${status.value})"
        }
        // The error code is whatever parseWireError found, or null.
        throw ExploreApiException(msg, status.value, parsed?.code)
    }

    /** Shared instance whose client is rebuilt when NokoConfig.apiServerBase changes. */
    companion object {
        private var sharedInstance: ExploreApi? = null
        private var sharedBase: String? = null

        fun shared(): ExploreApi {
            val base = NokoConfig.apiServerBase
            val cur = sharedInstance
            // The cached instance is reused only while the configured base URL is unchanged.
            if (cur != null && sharedBase == base) return cur
            // The previous client is closed before the new instance replaces it.
            cur?.close()
            sharedBase = base
            return ExploreApi(base).also { sharedInstance = it }
        }
    }
}
