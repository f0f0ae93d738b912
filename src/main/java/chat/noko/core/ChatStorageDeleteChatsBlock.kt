/*
 * Removes a set of chats under ChatStorage.mutex, saving the filtered index before wiping each
 * file and cache entry; chatFile throws for any id containing ".." or "/".
 */
package chat.noko.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ChatStorageDeleteChatsBlock(
    private val ids: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.mutex.withLock {
            val updated = ChatStorage._recentChats.value.filterNot { it.id in ids }
            ChatStorage._recentChats.value = updated
            ChatStorage.saveIndex(updated)
            for (id in ids) {
                ChatStorage.secureDelete(ChatStorage.chatFile(id))
                ChatStorage.cacheRemove(id)
            }
        }
    }
}
