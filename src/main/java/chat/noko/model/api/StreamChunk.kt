package chat.noko.model.api

import kotlinx.serialization.Serializable

/**
 * One SSE frame of a streamed chat completion; every field is optional so usage-only and
 * error-only frames decode too.
 */
@Serializable
data class StreamChunk(
    val choices: List<StreamChoice> = emptyList(),
    val usage: StreamUsage? = null,
    val error: StreamError? = null,
)
