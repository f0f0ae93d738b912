package chat.noko.shared

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.ChatStorage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.ui.screens.ScreenTestEnv
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class TabShellTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    /** Leaves no chats behind for the tests that follow. */
    @AfterTest
    fun cleanUp() = runBlocking {
        // Chats persist in ChatStorage past the test, so every recent chat is deleted afterwards.
        ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
    }

    private fun savedChat() = runBlocking {
        // The test environment is set up before saving, so the chat goes into its storage.
        ScreenTestEnv.setUp()
        val msgs = listOf(
            ChatMessage("s-u", ChatMessage.Role.USER, "Is the tea ready?"),
            ChatMessage("s-a", ChatMessage.Role.ASSISTANT, "Almost, give it a minute."),
        )
        // The preview is the text Home lists; the tests click it to open the chat.
        ChatStorage.saveChat(msgs, "shell-1", ChatSessionMeta("shell-1", "char-tea", updatedAt = System.currentTimeMillis(), characterName = "Tess", preview = "Almost, give it a minute."))
    }

    @Test
    fun reopenARecentChatFromHome() = runComposeUiTest {
        savedChat()
        setContent { NokoTabShell() }
        onNodeWithText("Almost, give it a minute.").performClick()
        // The chat pane now shows the stored messages.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Is the tea ready?").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Is the tea ready?").assertIsDisplayed()
    }

    @Test
    fun switchTabsAndLeaveChatsWithEscape() = runComposeUiTest {
        savedChat()
        setContent { NokoTabShell() }
        // Index 0 takes the first match when the label appears on more than one node.
        onAllNodesWithText("Settings")[0].performClick()
        onNodeWithText("Pure black").assertIsDisplayed()
        onAllNodesWithText("Home")[0].performClick()
        onNodeWithText("Almost, give it a minute.").performClick()
        onNodeWithText("Is the tea ready?").assertIsDisplayed()
        // Escape (the window's key handler bumps this) leaves Chats for Home.
        EscapeSignal.ticks.intValue += 1
        waitForIdle()
        // Chats stays composed beside Home (its stream survives), only off screen.
        onNodeWithText("Is the tea ready?").assertIsNotDisplayed()
        // The text is both the Home preview and the reply in the hidden chat pane; the first match
        // must be the visible one.
        onAllNodesWithText("Almost, give it a minute.")[0].assertIsDisplayed()
    }
}
