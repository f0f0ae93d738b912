package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of Explore cards plus the `next_cursor`
 * for the page after it.
 */
@Serializable
data class ExploreListPage(
    val cards: List<ExploreCardSummary> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
