package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat modifiers on the wire; fields left at their defaults are omitted when encoded.
 */
@Serializable
data class WireModifiers(
    @SerialName("internal_thoughts") val internalThoughts: Boolean = false,
    @SerialName("reply_length") val replyLength: String? = null
)
