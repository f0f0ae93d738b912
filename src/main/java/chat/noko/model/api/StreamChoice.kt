package chat.noko.model.api

import kotlinx.serialization.Serializable

/** One choice of a stream frame; only its [delta] is read. */
@Serializable
data class StreamChoice(
    val delta: StreamDelta = StreamDelta(),
)
