/*
 * Deletes persona entries by id under personasMutex, the lock the save block also takes, so their
 * read-modify-write steps never interleave; an unknown id just rewrites the unchanged list.
 */
package chat.noko.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class SettingsManagerDeleteEntryBlock(
    private val id: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.personasMutex.withLock {
            // Drop every persona with the given id, persist, then publish
            val updated = SettingsManager._personasFlow.value.filter { it.id != id }
            SettingsManager.writeEncryptedPersonas(updated)
            SettingsManager._personasFlow.value = updated
        }
    }
}
