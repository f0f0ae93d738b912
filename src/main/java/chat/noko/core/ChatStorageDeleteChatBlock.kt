/*
 * Removes one chat under ChatStorage.mutex: wipes its file, drops its cache entry, then rewrites
 * the index without it. An unknown id still rewrites the unchanged index.
 */
package chat.noko.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ChatStorageDeleteChatBlock(
    private val chatId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.mutex.withLock {
            ChatStorage.secureDelete(ChatStorage.chatFile(chatId))
            ChatStorage.cacheRemove(chatId)
            val updated = ChatStorage._recentChats.value.filterNot { it.id == chatId }
            ChatStorage._recentChats.value = updated
            ChatStorage.saveIndex(updated)
        }
    }
}
