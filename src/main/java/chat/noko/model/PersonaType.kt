/*
 * Serializable enum with two kinds; by default kotlinx.serialization encodes each constant by its
 * name.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
enum class PersonaType {
    PERSONA,
    CHARACTER
}
