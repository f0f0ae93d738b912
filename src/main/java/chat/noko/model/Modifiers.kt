package chat.noko.model

const val MODIFIER_ID_INTERNAL_THOUGHTS = "internal_thoughts"
const val MODIFIER_ID_REPLY_LENGTH = "reply_length"
const val MODIFIER_ID_AUTO_FORMAT = "auto_format"

val MODIFIER_CATALOG: List<ModifierDescriptor> = listOf(
    ModifierDescriptor(MODIFIER_ID_INTERNAL_THOUGHTS, ModifierKind.TOGGLE),
    ModifierDescriptor(MODIFIER_ID_REPLY_LENGTH, ModifierKind.CHOICE, listOf(REPLY_LENGTH_SHORT, REPLY_LENGTH_LONG)),
    ModifierDescriptor(MODIFIER_ID_AUTO_FORMAT, ModifierKind.TOGGLE),
)

/**
 * This returns null for an id that is not in the catalog. When ids repeat, the first entry wins.
 */
fun modifierDescriptor(id: String): ModifierDescriptor? = MODIFIER_CATALOG.firstOrNull { it.id == id }

// A required modifier is forced on; otherwise a blocked one is forced off.
fun clampToggleModifier(
    id: String,
    value: Boolean,
    required: List<ModifierConstraint>,
    blocked: List<String>,
): Boolean = when {
    // Required is checked before blocked, so an id in both lists comes out true.
    required.any { it.id == id } -> true
    blocked.contains(id) -> false
    else -> value
}

// A required value wins; otherwise a blocked modifier falls back to its default.
fun clampChoiceModifier(
    id: String,
    value: String,
    defaultValue: String,
    required: List<ModifierConstraint>,
    blocked: List<String>,
): String = required.firstOrNull { it.id == id }?.value ?: if (blocked.contains(id)) defaultValue else value
