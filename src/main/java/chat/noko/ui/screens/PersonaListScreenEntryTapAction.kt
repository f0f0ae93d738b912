package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

// In selection mode a click toggles the row; otherwise it opens the editor.
internal class PersonaListScreenEntryTapAction(
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
    private val haptics: NokoHaptics,
    private val onEdit: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // isActive is read at tap time, so a handler remembered before selection mode started
        // still switches behavior.
        when {
            // No haptic here; the toggle stays silent while selection mode is active.
            selection.isActive -> selection.toggle(entry.id)
            else -> {
                // Haptic and edit callback run only outside selection mode, keyed by the entry id.
                haptics.tap()
                onEdit(entry.id)
            }
        }
    }

}
