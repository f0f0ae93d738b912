package chat.noko.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.model.ChatMessage
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.ModifierConstraint
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.ChatAction
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ChatScreenTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    /** Leaves no chats, characters or session behind for the tests that follow. */
    @AfterTest
    fun cleanUp() = runBlocking {
        // Deletes every chat listed in recents, whichever test made it.
        ChatStorage.deleteChats(ChatStorage.recentChats.value.map { it.id }.toSet())
        // Only ids starting with "mio-" are removed, which covers every id character() is given in
        // this class and the "mio-rin" persona saved by the persona test.
        SettingsManager.allEntries.first().filter { it.id.startsWith("mio-") }.forEach { SettingsManager.deleteEntry(it.id) }
        // A throwing signOut is swallowed so the rest of the cleanup still completes.
        runCatching { AuthManager.signOut() }
        // The trailing Unit makes the runBlocking block return Unit instead of the Result from
        // runCatching.
        Unit
    }

    /** Signs in at the stand-in and stores one character; returns it. */
    private fun character(id: String, alternates: List<String> = emptyList()): PersonaEntry = runBlocking {
        // setUp signs out first, then devLogin signs in with an account name built from the id, so
        // each test uses its own account.
        ScreenTestEnv.setUp()
        AuthManager.devLogin("chat-$id@example.com")
        val entry = PersonaEntry(
            id = id, type = PersonaType.CHARACTER, name = "Mio", personality = "curious",
            greetingMessage = "Hello, traveller!", alternateGreetings = alternates,
        )
        // Tests that need extra rules save a copy with the same id afterwards, which replaces this
        // entry.
        SettingsManager.saveEntry(entry)
        entry
    }

    /** Shows a new chat with [entry], runs [beforeSend] and sends [text]; waits until the reply is stored. */
    private fun ComposeUiTest.chatAndSend(entry: PersonaEntry, text: String, beforeSend: ComposeUiTest.() -> Unit = {}): String {
        // Holding the action in state lets the lambda passed second set it to null once handled,
        // so ChatScreen recomposes with no pending action.
        val action = mutableStateOf<ChatAction?>(ChatAction.NewChat(isSecret = false, characterId = entry.id))
        setContent { ChatScreen(action.value, { action.value = null }, false, {}) }
        // The greeting appearing proves the new chat is open before beforeSend runs or any text is
        // typed.
        onNodeWithText("Hello, traveller!").assertExists()
        beforeSend()
        onNodeWithTag("chat_input").performTextInput(text)
        onNodeWithContentDescription("Send").performClick()
        // Polls storage rather than the screen for up to 20 s, so the reply is known to be saved
        // and not only shown.
        waitUntil(timeoutMillis = 20_000) { storedChat(entry.id)?.lastOrNull()?.content?.contains("I heard you") == true }
        waitForIdle()
        // After cleanUp, the first recent chat for this character is the one this call just
        // created.
        return ChatStorage.recentChats.value.first { it.characterId == entry.id }.id
    }

    /**
     * Returns null while no recent chat has this character, so the wait conditions use ?. and stay
     * false until the chat exists.
     */
    private fun storedChat(characterId: String): List<ChatMessage>? = runBlocking {
        ChatStorage.recentChats.value.firstOrNull { it.characterId == characterId }?.let { ChatStorage.loadChat(it.id) }
    }

    @Test
    fun newChatStreamsAReplySavedToRecents() = runComposeUiTest {
        // One alternate greeting gives the opening message two candidates, shown as "1/2".
        val mio = character("mio-new", alternates = listOf("Welcome back!"))
        chatAndSend(mio, "Do you like the rain tonight?")
        // The greeting offers its alternate as a second candidate.
        onNodeWithText("1/2").assertExists()
        onNodeWithText("I heard you", substring = true).assertExists()
        val meta = ChatStorage.recentChats.value.first { it.characterId == mio.id }
        assertEquals("Mio", meta.characterName)
        assertTrue(meta.preview.contains("I heard you"))
        // Three messages in order: the greeting, the user's question and the streamed reply.
        assertEquals(listOf(ChatMessage.Role.ASSISTANT, ChatMessage.Role.USER, ChatMessage.Role.ASSISTANT), storedChat(mio.id)!!.map { it.role })
    }

    @Test
    fun regenerateAddsACandidateAndSwipeMovesBetweenThem() = runComposeUiTest {
        val mio = character("mio-regen")
        chatAndSend(mio, "Tell me about the lighthouse")
        onNodeWithContentDescription("Regenerate").performClick()
        // Waits until the last message holds two candidates and the new one has content, so the
        // regenerated reply has finished.
        waitUntil(timeoutMillis = 20_000) { storedChat(mio.id)?.last()?.let { it.swipeCount == 2 && it.content.isNotEmpty() } == true }
        onNodeWithText("2/2").assertExists()
        // Moving back from candidate 2 shows "1/2" on screen, while the stored activeIndex is
        // 0-based, so the same choice is stored as 0.
        onNodeWithContentDescription("Previous reply").performClick()
        onNodeWithText("1/2").assertExists()
        waitUntil(timeoutMillis = 5_000) { storedChat(mio.id)?.last()?.activeIndex == 0 }
    }

    @Test
    fun editThenDeleteAMessage() = runComposeUiTest {
        val mio = character("mio-edit")
        chatAndSend(mio, "Where is the old bridge?")
        // Both the question and the reply can be edited; the first one listed is the newest.
        onAllNodesWithContentDescription("Edit")[0].performClick()
        onNodeWithTag("edit_field").performTextReplacement("An edited reply.")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { storedChat(mio.id)?.last()?.content == "An edited reply." }
        // onNodeWithContentDescription needs exactly one match, so a single Delete control must be
        // on screen at this point.
        onNodeWithContentDescription("Delete").performClick()
        // The count drops from 3 to 2: the edited reply goes, leaving the greeting and the
        // question.
        waitUntil(timeoutMillis = 5_000) { storedChat(mio.id)?.size == 2 }
        assertEquals("Where is the old bridge?", storedChat(mio.id)!!.last().content)
    }

    @Test
    fun continueAppendsToTheLastReply() = runComposeUiTest {
        val mio = character("mio-continue")
        chatAndSend(mio, "What is behind the door?")
        onNodeWithContentDescription("More options").performClick()
        onNodeWithText("Continue reply").performClick()
        waitUntil(timeoutMillis = 20_000) { storedChat(mio.id)?.last()?.content?.contains("goes on after a breath") == true }
        val reply = storedChat(mio.id)!!.last()
        assertTrue(reply.content.contains("I heard you"))
        assertEquals(3, storedChat(mio.id)!!.size)
    }

    @Test
    fun characterRequiredModifierWinsOverTheAppSetting() = runComposeUiTest {
        val mio = character("mio-rules")
        runBlocking {
            // With the app setting off, any internal thoughts in the reply can only come from the
            // character's required modifier saved on the next line.
            SettingsManager.setInternalThoughts(false)
            SettingsManager.saveEntry(mio.copy(requiredModifiers = listOf(ModifierConstraint(MODIFIER_ID_INTERNAL_THOUGHTS))))
        }
        chatAndSend(mio, "Tell me a secret.")
        // The reply is saved with non-blank internalThoughts even though the app setting is off.
        assertTrue(!storedChat(mio.id)!!.last().internalThoughts.isNullOrBlank())
    }

    @Test
    fun replyLengthPickedInTheSheetBeforeTheFirstMessageApplies() = runComposeUiTest {
        val mio = character("mio-sheet")
        // Starting from "auto" means a stored "long" can only come from the sheet.
        runBlocking { SettingsManager.setReplyLength("auto") }
        chatAndSend(mio, "Shall we walk to the pier?") {
            onNodeWithContentDescription("More options").performClick()
            onNodeWithText("AI settings").performClick()
            // The sheet runs below the test window's edge: a click through semantics, not the mouse.
            onNodeWithText("Long").performSemanticsAction(SemanticsActions.OnClick)
            // The setting must be stored before the sheet is closed, or the first message could be
            // sent with the old length.
            waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.replyLength.first() } == "long" }
            onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
            // The sheet counts as closed once no "Reply length" label remains, and only then does
            // chatAndSend type and send.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Reply length").fetchSemanticsNodes().isEmpty() }
        }
        // A long reply runs on to its last sentence; the chat keeps the length it started with.
        assertTrue(storedChat(mio.id)!!.last().content.contains("ready for whatever comes next"))
        // The chat's metadata records the length in force when it started.
        assertEquals("long", ChatStorage.recentChats.value.first { it.characterId == mio.id }.replyLength)
    }

    @Test
    fun usageFooterShowsOnOpenAndAfterAReplyBeforeAnyRefusal() = runComposeUiTest {
        val mio = character("mio-usage")
        val stub = ScreenTestEnv.stub
        stub.settings.dailyLimitMicros = 100_000L
        // The stub's lock guards its state; 89_999 of the 100_000 micro limit is just under 90 %
        // used before any message is sent.
        synchronized(stub.state.lock) { stub.state.dayUsage(AuthManager.currentUser()!!.id).costMicros = 89_999L }
        try {
            chatAndSend(mio, "How far is the harbour?") {
                // The "Running low" footer must show as soon as the chat opens, before the first
                // message adds its cost.
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodesWithText("Running low on today's messages.").fetchSemanticsNodes().isNotEmpty()
                }
            }
            // After the reply's cost is added, the footer changes to the "Almost out" wording.
            waitUntil(timeoutMillis = 10_000) {
                onAllNodesWithText("Almost out of today's messages.").fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // Raises the limit back to 1_000_000 even when a wait fails, so later tests do not
            // start near the cap.
            stub.settings.dailyLimitMicros = 1_000_000L
        }
    }

    @Test
    fun pickThePersonaForTheChatFromTheSheet() = runComposeUiTest {
        val mio = character("mio-pick")
        runBlocking {
            // With no persona selected, the chip reads "You", which the click below relies on.
            SettingsManager.setSelectedPersonaId(null)
            SettingsManager.saveEntry(PersonaEntry(id = "mio-rin", type = PersonaType.PERSONA, name = "Rin"))
        }
        val action = mutableStateOf<ChatAction?>(ChatAction.NewChat(isSecret = false, characterId = mio.id))
        setContent { ChatScreen(action.value, { action.value = null }, false, {}) }
        onNodeWithText("Hello, traveller!").assertExists()
        // The persona chip opens the sheet; picking a row selects it and closes the sheet.
        onNodeWithText("You").performClick()
        onNodeWithText("Persona").assertExists()
        onNodeWithText("Rin").performClick()
        // Waits for the pick to be stored before checking the sheet, since the store is written
        // asynchronously from the click.
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.selectedPersonaId.first() } == "mio-rin" }
        waitForIdle()
        // The "Persona" title being gone shows the sheet closed, and "Rin" now stands as the
        // chip's label.
        onNodeWithText("Persona").assertDoesNotExist()
        onNodeWithText("Rin").assertExists()
    }
}
