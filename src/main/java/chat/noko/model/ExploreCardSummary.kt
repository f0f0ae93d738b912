package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One card of an Explore list page; same wire names as [ExploreCard]. */
@Serializable
data class ExploreCardSummary(
    val id: String,
    val name: String,
    val tagline: String = "",
    val tags: List<String> = emptyList(),
    val avatar: ExploreAvatar = ExploreAvatar(),
    val downloads: Long = 0,
    @SerialName("created_at") val createdAt: String = "",
)
