package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * A persona (one of the user's identities) or a character (an AI character), told apart by
 * [type]. The JSON keys are the `.nokc` export format, so they must stay stable.
 */
@Serializable
data class PersonaEntry(
    val id: String,
    val type: PersonaType,
    val name: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val greetingMessage: String? = null,
    val exampleDialogue: String? = null,
    val alternateGreetings: List<String> = emptyList(),
    val requiredModifiers: List<ModifierConstraint> = emptyList(),
    val blockedModifiers: List<String> = emptyList(),
    val avatarFileName: String? = null,
    /** Epoch milliseconds; the picker's "recently added" order. */
    val createdAt: Long = 0L,
)
