/*
 * Suspend action that saves the id of the given PersonaEntry as the selected persona id. Only the
 * id is passed on.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSelectPersona(
    private val entry: PersonaEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setSelectedPersonaId(entry.id)
    }
}
