/*
 * Checks the home screen's recent-chats list: multi-select delete with confirmation, the character
 * chip filter and the search box. Each test seeds chats straight into ChatStorage with saveChat,
 * bypassing any chat flow, then renders HomeScreen with no-op callbacks. Chats are cleared both
 * before seeding and in cleanUp, so counts on recentChats see only the seeded rows. Removals are
 * checked by polling ChatStorage.recentChats, not only the screen.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.ChatStorage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    /** Leaves no chats behind for the tests that follow. */
    @AfterTest
    fun cleanUp() = runBlocking {
        // Deletes every chat in recents so the next test starts from an empty list.
        ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
    }

    @Test
    fun selectSeveralChatsAndDeleteThemAfterConfirming() = runComposeUiTest {
        ScreenTestEnv.setUp()
        runBlocking {
            // Clearing before seeding makes the later size == 1 check depend only on these three
            // chats.
            ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
            listOf("Ayu", "Ben", "Cleo").forEachIndexed { i, name ->
                val msgs = listOf(ChatMessage("u$i", ChatMessage.Role.USER, "Hi $name"), ChatMessage("a$i", ChatMessage.Role.ASSISTANT, "Hello from $name"))
                // updatedAt 1_000, 1_001 and 1_002 give each chat a distinct time, with Cleo the
                // most recent.
                ChatStorage.saveChat(msgs, "home-$i", ChatSessionMeta("home-$i", "char-$i", updatedAt = 1_000L + i, characterName = name, preview = "Hello from $name"))
            }
        }
        setContent { HomeScreen(0, {}, {}, {}, {}, {}, {}) }
        // A long press starts selection with Ayu; the plain click that follows adds Cleo, giving
        // "2 selected".
        onNodeWithText("Hello from Ayu").performTouchInput { longClick() }
        onNodeWithText("Hello from Cleo").performClick()
        onNodeWithText("2 selected").assertExists()
        onNodeWithContentDescription("Delete").performClick()
        // The Delete icon carries a content description, not text, so the first node with the text
        // "Delete" is the confirmation button.
        onAllNodesWithText("Delete")[0].performClick()
        // Deleting Ayu and Cleo leaves only Ben's chat.
        waitUntil(timeoutMillis = 5_000) { ChatStorage.recentChats.value.size == 1 }
        assertEquals("Ben", ChatStorage.recentChats.value.single().characterName)
        onNodeWithText("Hello from Ayu").assertDoesNotExist()
    }

    @Test
    fun filterRecentChatsByCharacterChipAndSearch() = runComposeUiTest {
        ScreenTestEnv.setUp()
        runBlocking {
            ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
            listOf("Ayu", "Ben").forEachIndexed { i, name ->
                val msgs = listOf(ChatMessage("u$i", ChatMessage.Role.USER, "Hi $name"), ChatMessage("a$i", ChatMessage.Role.ASSISTANT, "Hello from $name"))
                // Same seeding as the delete test: two chats, Ben's one ms newer than Ayu's.
                ChatStorage.saveChat(msgs, "filter-$i", ChatSessionMeta("filter-$i", "char-$i", updatedAt = 1_000L + i, characterName = name, preview = "Hello from $name"))
            }
        }
        setContent { HomeScreen(0, {}, {}, {}, {}, {}, {}) }
        // The chip row comes before the list, so its "Ben" is the first node with that text.
        onAllNodesWithText("Ben")[0].performClick()
        onNodeWithText("Hello from Ayu").assertDoesNotExist()
        onNodeWithText("Hello from Ben").assertExists()
        // A second tap clears the filter; the search then narrows by name.
        onAllNodesWithText("Ben")[0].performClick()
        onNodeWithText("Hello from Ayu").assertExists()
        // Lowercase "ayu" still finds "Ayu", so the search does not match case.
        onNodeWithText("Search chats").performTextInput("ayu")
        onNodeWithText("Hello from Ben").assertDoesNotExist()
        onNodeWithText("Hello from Ayu").assertExists()
    }
}
