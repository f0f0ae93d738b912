/*
 * Suspend action that saves the id of the given PersonaEntry as the selected character id. Only
 * the id is passed on.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSelectCharacter(
    private val entry: PersonaEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setSelectedCharacterId(entry.id)
    }
}
