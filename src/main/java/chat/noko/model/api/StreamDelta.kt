package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The text added by one frame: visible [content] and reasoning under any of the three names
 * providers use for it.
 */
@Serializable
data class StreamDelta(
    val content: String? = null,
    val reasoning: String? = null,
    @SerialName("reasoning_content") val reasoningContent: String? = null,
    val thinking: String? = null,
)
