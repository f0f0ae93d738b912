package chat.noko.core.api

import chat.noko.model.nokoJson

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Error of a Noko response body: a machine [code] and a human [message]. */
@Serializable
data class WireError(val code: String? = null, val message: String? = null)

/** Error envelope of a Noko response body: `{ "error": ... }`. */
@Serializable
private data class WireErrorEnvelope(val error: WireError? = null)

/**
 * Decodes with the shared project Json settings, so error bodies parse the same way as every other
 * response; any decode failure yields null.
 */
private val wireErrorJson: Json = nokoJson

/** Parse a Noko error envelope out of a response body, or return `null` if the body
 *  isn't a valid `{ "error": ... }` shape. */
internal fun parseWireError(body: String): WireError? =
    runCatching { wireErrorJson.decodeFromString<WireErrorEnvelope>(body).error }.getOrNull()
