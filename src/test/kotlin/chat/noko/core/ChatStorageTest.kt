/*
 * Exercises ChatStorage end to end. It covers saving chats with their session metadata, the
 * newest-first list in recentChats, reloading from files and the index after init, and pinning. It
 * also covers deleting one chat or all chats of one character, and the cap of 50 recent chats.
 * Each test runs on a new temporary home and calls init first; timestamps are offsets from now, so
 * their order decides the list order.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Saved chats through [ChatStorage], on a scratch data folder. */
class ChatStorageTest {
    @BeforeTest
    fun setUp() {
        System.setProperty("user.home", Files.createTempDirectory("noko-chats-test").toString())
        runBlocking { ChatStorage.init() }
    }

    /** Newer than anything saved by an earlier test, so the 50-chat limit keeps it. */
    private val now = System.currentTimeMillis()

    /**
     * The third message carries reasoning and a regeneration with changed content, so comparing
     * loaded lists also checks that those fields survive the file round trip.
     */
    private fun messages(text: String) = listOf(
        ChatMessage(id = "m1", role = ChatMessage.Role.ASSISTANT, content = "Hello!", isGreeting = true),
        ChatMessage(id = "m2", role = ChatMessage.Role.USER, content = text),
        ChatMessage(id = "m3", role = ChatMessage.Role.ASSISTANT, content = "Sure.", reasoning = "easy")
            .addRegeneration().copy(content = "Of course."),
    )

    @Test
    fun chatIsSavedListedLoadedAndDeleted() = runBlocking<Unit> {
        val msgs = messages("Tell me a story")
        ChatStorage.saveChat(msgs, "chat-a", ChatSessionMeta("chat-a", "char-1", updatedAt = now + 1, messageCount = 3))
        ChatStorage.saveChat(messages("Hi"), "chat-b", ChatSessionMeta("chat-b", "char-2", updatedAt = now + 2))
        // chat-b has the later updatedAt, so it comes first; the prefix filter limits the check to
        // this test's chats, since the list can hold chats saved by other tests.
        assertEquals(listOf("chat-b", "chat-a"), ChatStorage.recentChats.value.map { it.id }.filter { it.startsWith("chat-") })

        // Read back from the sealed file, not the cache; the index also comes back from disk.
        ChatStorage.cacheRemove("chat-a")
        assertEquals(msgs, ChatStorage.loadChat("chat-a"))
        ChatStorage.init()
        assertTrue(ChatStorage.recentChats.value.any { it.id == "chat-a" })

        // Pinning survives a resave of the chat.
        ChatStorage.togglePin("chat-a")
        // The resave builds new metadata without asking for a pin, and the pin is still expected
        // afterwards.
        ChatStorage.saveChat(msgs, "chat-a", ChatSessionMeta("chat-a", "char-1", updatedAt = now + 3))
        assertTrue(ChatStorage.recentChats.value.first { it.id == "chat-a" }.pinned)

        ChatStorage.deleteChat("chat-b")
        assertFalse(AppPaths.fileSystem.exists(ChatStorage.chatFile("chat-b")))
        assertNull(ChatStorage.loadChat("chat-b"))
        assertTrue(ChatStorage.recentChats.value.none { it.id == "chat-b" })
    }

    @Test
    fun deletingACharacterDeletesOnlyItsChats() = runBlocking<Unit> {
        ChatStorage.saveChat(messages("one"), "x-1", ChatSessionMeta("x-1", "char-x", updatedAt = now + 10))
        ChatStorage.saveChat(messages("two"), "x-2", ChatSessionMeta("x-2", "char-x", updatedAt = now + 11))
        ChatStorage.saveChat(messages("three"), "y-1", ChatSessionMeta("y-1", "char-y", updatedAt = now + 12))

        ChatStorage.deleteChatsForCharacter("char-x")
        assertTrue(ChatStorage.recentChats.value.none { it.characterId == "char-x" })
        assertFalse(AppPaths.fileSystem.exists(ChatStorage.chatFile("x-1")))
        assertNull(ChatStorage.loadChat("x-2"))
        assertEquals(messages("three"), ChatStorage.loadChat("y-1"))
    }

    @Test
    fun recentsKeepTheFiftyNewest() = runBlocking<Unit> {
        // updatedAt rises with i, so k-1 is the oldest. The 51st save pushes it out of the list
        // and its file is removed too, while k-51 heads the list.
        for (i in 1..51) {
            ChatStorage.saveChat(messages("n$i"), "k-$i", ChatSessionMeta("k-$i", "char-k", updatedAt = now + 100 + i))
        }
        val ids = ChatStorage.recentChats.value.map { it.id }
        assertEquals(50, ids.size)
        assertFalse("k-1" in ids)
        assertFalse(AppPaths.fileSystem.exists(ChatStorage.chatFile("k-1")))
        assertEquals("k-51", ids.first())
    }
}
