/*
 * Serializable group of explore tags under an id; a missing title or tag list decodes as empty.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class ExploreTagCategory(
    val id: String,
    val title: String = "",
    val tags: List<ExploreTag> = emptyList(),
)
