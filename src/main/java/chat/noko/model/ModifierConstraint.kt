/*
 * Serializable modifier id, with an optional value that clampChoiceModifier uses when the modifier
 * is required.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
data class ModifierConstraint(val id: String, val value: String? = null)
