/*
 * Modifier kinds: TOGGLE is a boolean switch, and CHOICE selects one string value.
 */
package chat.noko.model

enum class ModifierKind { TOGGLE, CHOICE }
