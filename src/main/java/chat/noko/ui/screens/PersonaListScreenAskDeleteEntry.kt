/*
 * A no-argument callback that plays a tap haptic and then writes its entry into the shared
 * delete-target state, replacing any entry already stored there.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

// Marks the entry as the pending delete target.
internal class PersonaListScreenAskDeleteEntry(

    private val haptics: NokoHaptics,
    private val entry: PersonaEntry,
    private val deleteTarget: MutableState<PersonaEntry?>,
) : () -> Unit {
    override fun invoke() {
        haptics.tap()
        deleteTarget.value = entry
    }

}
