/*
 * Removes every indexed chat of one character under ChatStorage.mutex; the list from before
 * filtering is kept so deleteDroppedBlobs wipes exactly the files and cache entries that left the
 * index.
 */
package chat.noko.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ChatStorageDeleteChatsForCharacterBlock(
    private val characterId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.mutex.withLock {
            val prev = ChatStorage._recentChats.value
            val updated = prev.filterNot { it.characterId == characterId }
            ChatStorage._recentChats.value = updated
            ChatStorage.saveIndex(updated)
            ChatStorage.deleteDroppedBlobs(prev, updated)
        }
    }
}
