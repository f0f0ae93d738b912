/*
 * Deserializes a card list, using an empty list when the field is absent.
 */
package chat.noko.core.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MineListResponse(
    val cards: List<MineCard> = emptyList(),
)
