package chat.noko.core.api

import chat.noko.model.ExploreAvatar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of the caller's own Explore submissions, with its review status. */
@Serializable
data class MineCard(
    val id: String,
    val name: String = "",
    val status: String = "",
    @SerialName("rejection_reason") val rejectionReason: String = "",
    val avatar: ExploreAvatar = ExploreAvatar(),
)
