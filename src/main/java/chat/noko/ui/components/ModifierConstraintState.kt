package chat.noko.ui.components

/**
 * Represents the requirement state for a modifier.
 */
enum class ModifierConstraintState {
    /** No constraint */
    ANY,
    /** Modifier must be present */
    REQUIRED,
    /** Modifier must NOT be present */
    BLOCKED,
}
