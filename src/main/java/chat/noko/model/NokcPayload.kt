/*
 * Serializable wrapper that bundles a list of NokcCharacter values into a single payload.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class NokcPayload(
    val characters: List<NokcCharacter>
)
