/*
 * Serializable pairing of a persona entry with an optional Base64 avatar string that defaults to
 * null.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class NokcCharacter(
    val entry: PersonaEntry,
    val avatarBase64: String? = null
)
