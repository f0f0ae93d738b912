/*
 * Serializable options whose includeUsage flag maps to the include_usage key, defaulting to null.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamOptions(
    @SerialName("include_usage") val includeUsage: Boolean? = null
)
