/*
 * A long-press callback that plays a tap haptic and then toggles the entry's id in the shared
 * selection.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

internal class PersonaListScreenEntryLongPressAction(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
) : () -> Unit {
    override fun invoke() {
        haptics.tap()
        selection.toggle(entry.id)
    }

}
