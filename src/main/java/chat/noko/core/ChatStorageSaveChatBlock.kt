/*
 * Writes a chat's messages to a sealed file, then merges its metadata into the index, all under
 * ChatStorage.mutex so concurrent saves and deletes never interleave their read-modify-write of
 * the list.
 */
package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.nokoJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

internal class ChatStorageSaveChatBlock(
    private val messages: List<ChatMessage>,
    private val chatId: String,
    private val meta: ChatSessionMeta,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.mutex.withLock {
            val data = nokoJson.encodeToString(ListSerializer(ChatMessage.serializer()), messages)
                .encodeToByteArray()
            try {
                ChatStorage.writeEncrypted(ChatStorage.chatFile(chatId), data)
            } finally {
                // The serialised bytes are zeroed even when the write throws.
                data.fill(0)
            }
            val prev = ChatStorage._recentChats.value
            // Keep the pinned flag of an existing entry when it is overwritten.
            val existing = prev.firstOrNull { it.id == meta.id }
            // An existing pinned entry stays pinned even if the new meta says otherwise; an
            // unpinned one takes the new flag.
            val preservedMeta = if (existing?.pinned == true) meta.copy(pinned = true) else meta
            val updated = (prev.filterNot { it.id == meta.id } + preservedMeta)
                .sortedByDescending { it.updatedAt }
                .take(50)
            ChatStorage._recentChats.value = updated
            ChatStorage.saveIndex(updated)
            ChatStorage.cachePut(chatId, messages)
            ChatStorage.deleteDroppedBlobs(prev, updated)
        }
    }
}
