package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.SecureStorage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.nokoJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okio.Path

/**
 * Saved chats: one sealed file per chat under [AppPaths.chats] plus a sealed index of
 * [ChatSessionMeta] ([recentChats], newest first, at most 50).
 */
object ChatStorage {
    /**
     * The same label seals the index and every chat file.
     */
    private const val SEAL_LABEL_CHATS = "chats_v1"
    private const val INDEX_FILE = "index.bin"
    /**
     * With the access-ordered map below, the ninth distinct chat evicts the least recently used
     * one.
     */
    private const val CACHE_SIZE = 8

    /**
     * Every write in this code happens under mutex; recentChats exposes it read-only.
     */
    internal val _recentChats = MutableStateFlow<List<ChatSessionMeta>>(emptyList())

    /** Saved chats, newest `updatedAt` first. */
    val recentChats: StateFlow<List<ChatSessionMeta>> = _recentChats

    /**
     * Serializes saves, deletes, pin changes and init; loads do not take it.
     */
    internal val mutex = Mutex()

    private val cache = object : LinkedHashMap<String, List<ChatMessage>>(CACHE_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<ChatMessage>>?): Boolean =
            size > CACHE_SIZE
    }

    private val metaListSerializer = ListSerializer(ChatSessionMeta.serializer())

    /** Creates the chats folder and reads the index; a missing or unreadable index reads as empty. */
    suspend fun init() {
        // runCatching turns a corrupt index into an empty list, and the decrypted bytes are zeroed
        // either way.
        withContext(Dispatchers.IO) {
            mutex.withLock {
                AppPaths.fileSystem.createDirectories(AppPaths.chats)
                val bytes = readEncrypted(AppPaths.chats / INDEX_FILE)
                _recentChats.value = bytes?.let {
                    try {
                        runCatching { nokoJson.decodeFromString(metaListSerializer, it.decodeToString()) }.getOrNull()
                    } finally {
                        it.fill(0)
                    }
                }.orEmpty()
            }
        }
    }

    /**
     * Runs on IO under mutex; the 50-entry cap and pin handling live in ChatStorageSaveChatBlock.
     */
    suspend fun saveChat(messages: List<ChatMessage>, chatId: String, meta: ChatSessionMeta) {
        withContext(Dispatchers.IO, ChatStorageSaveChatBlock(messages, chatId, meta))
    }

    /** The chat's messages, or null when it is not saved or cannot be read. */
    suspend fun loadChat(chatId: String): List<ChatMessage>? =
        synchronized(cache) { cache[chatId] } ?: withContext(Dispatchers.IO, ChatStorageLoadChatBlock(chatId))

    /** Loads a chat into the cache ahead of opening it. */
    suspend fun prefetch(chatId: String) {
        // The result is discarded and only the cache fill matters; a failed load caches nothing.
        loadChat(chatId)
    }

    suspend fun deleteChat(chatId: String) {
        withContext(Dispatchers.IO, ChatStorageDeleteChatBlock(chatId))
    }

    suspend fun deleteChats(ids: Set<String>) {
        withContext(Dispatchers.IO, ChatStorageDeleteChatsBlock(ids))
    }

    /** Deletes every chat with the character [characterId]. */
    suspend fun deleteChatsForCharacter(characterId: String) {
        withContext(Dispatchers.IO, ChatStorageDeleteChatsForCharacterBlock(characterId))
    }

    /** Flips the pinned flag of chat [id]; an unknown id changes nothing. */
    suspend fun togglePin(id: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val prev = _recentChats.value
                // Returning early skips the index rewrite for an unknown id.
                if (prev.none { it.id == id }) return@withLock
                val updated = prev.map { if (it.id == id) it.copy(pinned = !it.pinned) else it }
                _recentChats.value = updated
                saveIndex(updated)
            }
        }
    }

    internal fun chatFile(chatId: String): Path {
        // Rejects ".." and '/' so an id cannot leave or nest below the chats folder; "../x" throws
        // IllegalArgumentException.
        require(!chatId.contains("..") && !chatId.contains('/')) { "Invalid chat id" }
        return AppPaths.chats / "$chatId.bin"
    }

    internal fun saveIndex(list: List<ChatSessionMeta>) {
        // The serialized index is zeroed after writing, even when the write throws.
        val data = nokoJson.encodeToString(metaListSerializer, list).encodeToByteArray()
        try {
            writeEncrypted(AppPaths.chats / INDEX_FILE, data)
        } finally {
            data.fill(0)
        }
    }

    /** Removes the files and cache entries of chats in [prev] that [updated] no longer holds. */
    internal fun deleteDroppedBlobs(prev: List<ChatSessionMeta>, updated: List<ChatSessionMeta>) {
        // A hash set keeps the membership test cheap for each entry of prev.
        val kept = updated.mapTo(HashSet()) { it.id }
        for (meta in prev) {
            if (meta.id in kept) continue
            secureDelete(chatFile(meta.id))
            cacheRemove(meta.id)
        }
    }

    /** Seals [data] and writes it to [path] through a temporary file. */
    internal fun writeEncrypted(path: Path, data: ByteArray) {
        val fs = AppPaths.fileSystem
        // A path without a parent falls back to the chats folder.
        val dir = path.parent ?: AppPaths.chats
        fs.createDirectories(dir)
        // Writing a sibling .tmp and then moving it means readers see either the old or the new
        // contents, not a partial write.
        val tmp = dir / (path.name + ".tmp")
        fs.write(tmp) { write(SecureStorage.seal(SEAL_LABEL_CHATS, data)) }
        fs.atomicMove(tmp, path)
    }

    /** The unsealed contents of [path], or null on any failure. */
    internal fun readEncrypted(path: Path): ByteArray? = runCatching {
        // A missing file, a read error and an unseal failure all give null, so callers cannot tell
        // them apart.
        SecureStorage.unseal(SEAL_LABEL_CHATS, AppPaths.fileSystem.read(path) { readByteArray() })
    }.getOrNull()

    internal fun secureDelete(path: Path) = FileUtils.secureDelete(path)

    /**
     * The cache is synchronized because loads update it without holding mutex.
     */
    internal fun cachePut(chatId: String, messages: List<ChatMessage>) {
        synchronized(cache) { cache[chatId] = messages }
    }

    internal fun cacheRemove(chatId: String) {
        synchronized(cache) { cache.remove(chatId) }
    }
}
