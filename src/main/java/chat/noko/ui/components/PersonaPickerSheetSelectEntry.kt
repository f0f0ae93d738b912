package chat.noko.ui.components

import chat.noko.model.PersonaEntry

/**
 * Invokes the bound select callback for one persona row.
 */
internal class PersonaPickerSheetSelectEntry(
    private val onSelect: (PersonaEntry) -> Unit,
    private val entry: PersonaEntry,
) : () -> Unit {
    /** Selects this persona entry. */
    override fun invoke() {
        // The entry is bound when this instance is built, so a click always reports the row it was
        // created for.
        onSelect(entry)
    }
}
