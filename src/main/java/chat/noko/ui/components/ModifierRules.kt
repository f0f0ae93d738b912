/*
 * Pairs required modifier constraints with blocked modifier strings, both empty by default.
 */
package chat.noko.ui.components

import chat.noko.model.ModifierConstraint
import kotlinx.serialization.Serializable

/**
 * Because of the defaults, decoded input may omit either list.
 */
@Serializable
data class ModifierRules(
    val required: List<ModifierConstraint> = emptyList(),
    val blocked: List<String> = emptyList()
)
