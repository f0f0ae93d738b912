/*
 * Serializable chat message pairing a role with its content for request bodies.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequestMessage(
    val role: String,
    val content: String
)
