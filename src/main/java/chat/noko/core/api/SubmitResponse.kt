package chat.noko.core.api

import kotlinx.serialization.Serializable

/** Answer to an Explore submission: the new card's id and its review status. */
@Serializable
data class SubmitResponse(
    val id: String = "",
    val status: String = "",
)
