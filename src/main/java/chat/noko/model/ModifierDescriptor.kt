/*
 * Describes one modifier: its id, its kind and, for choice modifiers, the allowed values.
 */
package chat.noko.model

data class ModifierDescriptor(
    val id: String,
    val kind: ModifierKind,
    val values: List<String> = emptyList(),
)
