package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * An Explore tag: the stable [id] plus the
 * human-readable [label].
 */
@Serializable
data class ExploreTag(
    val id: String,
    val label: String = "",
)
