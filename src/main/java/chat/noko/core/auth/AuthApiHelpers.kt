package chat.noko.core.auth

import chat.noko.core.api.classifyNetworkException
import chat.noko.model.nokoJson

import kotlinx.serialization.json.Json

/**
 * Auth requests decode with the same shared Json configuration as the rest of the project, so
 * payloads follow one set of parsing rules.
 */
internal val json: Json = nokoJson

/** Convert any thrown exception into a one-line user-facing string. Prefers
 *  the structured server message (an [AuthException]), then the transport's
 *  own generic copy ([classifyNetworkException]), and finally the raw message
 *  cut to 200 characters. */
internal fun humanizeAuthException(e: Throwable): String = when (e) {
    is AuthException -> e.message ?: "Authentication error"
    else -> classifyNetworkException(e)
        ?: e.message?.take(200)
        ?: "Authentication error"
}
