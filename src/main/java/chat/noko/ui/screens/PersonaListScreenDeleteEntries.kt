/*
 * Deletes a batch of persona entries in one suspending call, going through the targets in list
 * order and removing each entry's stored data before its settings record.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.CoroutineScope

internal class PersonaListScreenDeleteEntries(
    private val targets: List<PersonaEntry>,
    private val type: PersonaType,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        targets.forEach { entry ->
            // Remove the avatar file and, for characters, their chats before deleting the entry.
            entry.avatarFileName?.let { AvatarStorage.delete(it) }
            // The type applies to the whole batch, so either every target's chats are deleted or
            // none are.
            if (type == PersonaType.CHARACTER) {
                ChatStorage.deleteChatsForCharacter(entry.id)
            }
            SettingsManager.deleteEntry(entry.id)
        }
    }
}
