/*
 * Reads a chat's encrypted message file, decodes it as a JSON list of messages and caches it,
 * returning null if the file is absent or any step fails.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.ChatMessage
import chat.noko.model.nokoJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer

internal class ChatStorageLoadChatBlock(
    private val chatId: String,
) : suspend (CoroutineScope) -> List<ChatMessage>? {
    override suspend fun invoke(scope: CoroutineScope): List<ChatMessage>? {
        val file = ChatStorage.chatFile(chatId)
        if (!AppPaths.fileSystem.exists(file)) return null
        return try {
            val bytes = ChatStorage.readEncrypted(file) ?: return null
            try {
                val msgs = nokoJson.decodeFromString(ListSerializer(ChatMessage.serializer()), bytes.decodeToString())
                // Only a successfully decoded list reaches the cache.
                ChatStorage.cachePut(chatId, msgs)
                msgs
            } finally {
                // Zeroes the decrypted bytes even when decoding throws.
                bytes.fill(0)
            }
        } catch (_: Throwable) {
            null
        }
    }
}
