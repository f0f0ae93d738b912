package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body sent to the chat API.
 */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatRequestMessage>,
    val stream: Boolean = false,
    @SerialName("preset_id") val presetId: String? = null,
    val persona: WirePersona? = null,
    val character: WireCharacter? = null,
    val modifiers: WireModifiers? = null,
    @SerialName("character_id") val characterId: String? = null,
    val reasoning: ReasoningConfig? = null,
    @SerialName("stream_options") val streamOptions: StreamOptions? = null,
)
