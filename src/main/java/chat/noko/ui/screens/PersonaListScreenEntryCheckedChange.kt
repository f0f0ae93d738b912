/*
 * A Boolean callback that passes the entry's id to the shared selection's toggle.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.util.SelectionModeState

internal class PersonaListScreenEntryCheckedChange(

    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The checked argument is not read, so only the selection's own state decides the outcome.
        selection.toggle(entry.id)
    }

}
