/*
 * Upserts a persona under personasMutex, which the delete block shares. Dropping the old entry and
 * appending moves an edited persona to the end: saving B into [A, B, C] gives [A, C, B].
 */
package chat.noko.core

import chat.noko.model.PersonaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class SettingsManagerSaveEntryBlock(
    private val entry: PersonaEntry
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.personasMutex.withLock {
            // Replace any persona with the same id by appending the new entry
            val updated = SettingsManager._personasFlow.value.filter { it.id != entry.id } + entry
            SettingsManager.writeEncryptedPersonas(updated)
            SettingsManager._personasFlow.value = updated
        }
    }
}
