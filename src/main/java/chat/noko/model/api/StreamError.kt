/*
 * Serializable holder for an error's message and numeric code, each null when absent.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class StreamError(
    val message: String? = null,
    val code: Int? = null
)
