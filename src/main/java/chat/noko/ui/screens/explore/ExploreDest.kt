/*
 * Declares a closed set of Explore route values, so a `when` over them needs no `else` branch.
 */
package chat.noko.ui.screens.explore

import kotlinx.serialization.Serializable

// Serializable destinations of the Explore screens.
@Serializable
internal sealed interface ExploreDest {
    @Serializable data object List : ExploreDest
    /**
     * Only Detail carries data; two Details are equal exactly when their id strings match.
     */
    @Serializable data class Detail(val id: String) : ExploreDest
    @Serializable data object Filter : ExploreDest
    @Serializable data object Submit : ExploreDest
}
