/*
 * Runs the streaming chat call and turns failures into user-facing text. streamChatBlock copies
 * the request with streaming switched on and serializes it. It opens a POST SSE stream on
 * ApiClient's current client and hands the frames to ApiClientStreamChatSseBlock, sharing one
 * ThinkTagStripper per call. It then closes the flow channel, with no cause on success or with an
 * exception. awaitClose keeps the producer alive until the collector stops. Error bodies are read
 * by parseWireError, with StreamChunk's error field as a second format.
 */
package chat.noko.core.api

import chat.noko.core.ThinkTagStripper
import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.StreamChunk
import chat.noko.model.api.StreamOptions
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Body of [ApiClient.streamChat]'s callbackFlow: posts the request as an SSE stream and hands
 * every frame to [ApiClientStreamChatSseBlock].
 */
internal fun streamChatBlock(request: ChatRequest): suspend ProducerScope<StreamEvent>.() -> Unit = {
        val activeClient = ApiClient.client ?: error("ApiClient not configured.")
        val base = ApiClient.currentBaseUrl
        val streamRequest = request.copy(stream = true, streamOptions = StreamOptions(true))
        val payload = json.encodeToString(ChatRequest.serializer(), streamRequest)
        val stripper = ThinkTagStripper()
        try {
            // A trailing slash is trimmed, so ".../v1/" posts to ".../v1/chat/completions".
            activeClient.sse(
                base.trimEnd('/') + "/chat/completions",
                {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    // Asks the server for an uncompressed body.
                    header("Accept-Encoding", "identity")
                    setBody(payload)
                },
                block = ApiClientStreamChatSseBlock(stripper, this),
            )
            // A normal end closes the channel with no cause, so collection completes.
            close()
        } catch (e: ApiException) {
            // An ApiException raised while frames are handled reaches the collector unchanged.
            close(e)
        } catch (e: SSEClientException) {
            val resp = e.response
            // The SSE plugin wraps an error raised inside the stream (an in-band error frame) with
            // the 200 response; that error is closed with as it is.
            val inBand = e.cause as? ApiException
            if (inBand != null) {
                close(inBand)
            } else if (resp == null) {
                // With no response, such as a failed connection, the raw exception goes on for
                // humanizeException to classify.
                close(e)
            } else {
                // A non-2xx reply becomes the same ApiException shape that getModels throws.
                val status = resp.status.value
                val body = runCatching { resp.bodyAsText() }.getOrNull() ?: ""
                close(ApiException(humanizeHttpError(status, body), status, parseErrorCode(body)))
            }
        } catch (e: Throwable) {
            // Any other failure, timeouts included, ends the flow with that exception.
            close(e)
        }
        awaitClose { }
}

/** Human-friendly message for an HTTP failure, incl. the server {code,message} body. */
internal fun humanizeHttpError(code: Int, body: String = ""): String {
    // Each parser gives null on a body it can't read, including "".
    val nokoMsg = parseWireError(body)?.message
    val orMsg = runCatching { json.decodeFromString(StreamChunk.serializer(), body).error?.message }.getOrNull()
    val msg = nokoMsg ?: orMsg
    // Branch order matters. 401, 408 and 429 ignore the body, and 500..503 is matched before the
    // wider 5xx case. For example, 404 with no parsed message gives "Request error (404)", while
    // 504 gives "Server error (504)".
    return when (code) {
        401 -> "Session expired — sign in again"
        402 -> msg ?: "Daily usage limit exceeded."
        403 -> msg ?: "Access denied"
        408 -> "Request timed out"
        429 -> "Too many requests — slow down"
        in 500..503 -> "Server is having issues, try again later"
        in 400..499 -> msg ?: "Request error ($code)"
        in 500..599 -> "Server error ($code)"
        else -> "Unexpected error ($code)"
    }
}

/**
 * The first matching rule wins. With code 429 and message "bad key", the key rule fires first and
 * gives "Invalid API key". With a null code and "Rate limit", the result is "Too many requests —
 * slow down".
 */
internal fun humanizeApiError(code: Int?, message: String?): String = when {
    code == 401 || message?.contains("key", ignoreCase = true) == true -> "Invalid API key"
    code == 402 || message?.contains("credit", ignoreCase = true) == true -> "Insufficient credits"
    code == 429 || message?.contains("rate", ignoreCase = true) == true -> "Too many requests — slow down"
    message?.contains("context", ignoreCase = true) == true -> "Message too long for this model"
    message?.contains("moderation", ignoreCase = true) == true -> "Content was flagged by moderation"
    else -> "API error"
}

/**
 * classifyNetworkException is tried first, and only a null from it reaches the debug or generic
 * text.
 */
fun humanizeException(e: Throwable): String = when (e) {
    is ApiException -> e.message ?: "API error"
    is ExploreApiException -> e.message ?: "Request failed"
    is HttpRequestTimeoutException -> "Connection timed out"
    else -> classifyNetworkException(e) ?: if (NokoConfig.isDebug) {
        // Debug builds print the exception and show its class name with at most 200 characters of
        // message.
        println("Noko unhandled API exception: ${e::class.simpleName}: ${e.message}")
        e.printStackTrace()
        "${e::class.simpleName}: ${e.message?.take(200) ?: "unknown error"}"
    } else "Something went wrong"
}

/**
 * Gives null when the body doesn't parse as the server's error shape.
 */
internal fun parseErrorCode(body: String): String? = parseWireError(body)?.code
