/*
 * Serializable root of explore tag categories; missing categories decode as an empty list.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class ExploreTaxonomy(
    val categories: List<ExploreTagCategory> = emptyList(),
)
