/*
 * Renders MessageBubble inside NokoTheme and reads back what it draws through Compose semantics.
 * annotated() takes the AnnotatedString from a node's Text property, and styled() lists the text
 * under each span whose style matches a predicate. The first test checks the spans for bold,
 * italic, strikethrough and code, including literal markers inside backticks and an unclosed
 * marker. The second passes only delete and swipe callbacks and a mutable generating flag. It
 * checks that the swipe counter and actions appear only when offered and disappear while
 * generating.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import chat.noko.model.ChatMessage
import chat.noko.ui.theme.NokoTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * A chat message as the chat screen draws it: its markdown rendering rules (MarkdownText) and
 * which actions it offers.
 */
@OptIn(ExperimentalTestApi::class)
class MessageBubbleTest {

    /**
     * The content doubles as the id, so replies built here differ only by their text; swipes and
     * activeIndex feed the n/m counter.
     */
    private fun reply(content: String, swipes: List<String> = emptyList(), activeIndex: Int = 0) =
        ChatMessage(id = content, role = ChatMessage.Role.ASSISTANT, content = content, swipes = swipes, activeIndex = activeIndex)

    /**
     * Takes the first Text entry and throws if the node has none.
     */
    private fun SemanticsNodeInteraction.annotated(): AnnotatedString =
        fetchSemanticsNode().config[SemanticsProperties.Text].first()

    /** Text of every span of [s] whose style satisfies [pick]. */
    private fun AnnotatedString.styled(pick: (androidx.compose.ui.text.SpanStyle) -> Boolean): List<String> =
        spanStyles.filter { pick(it.item) }.map { text.substring(it.start, it.end) }

    @Test
    fun markdownIsRenderedWithItsRules() = runComposeUiTest {
        setContent {
            NokoTheme(darkTheme = false) {
                Column {
                    // Every argument after the message is null or false, so only the markdown
                    // rendering is under test.
                    MessageBubble(reply("**bold** and *soft* ~~gone~~ `**raw**` a *b *"), null, null, false, false, false, false, false, null, null, null, null, null)
                    // Three asterisks open bold and italic together, and nothing closes them.
                    MessageBubble(reply("open***ended"), null, null, false, false, false, false, false, null, null, null, null, null)
                }
            }
        }
        // Markers are removed; inside backticks they stay literal; "*b *" does not close.
        val first = onNodeWithText("bold and soft gone **raw** a *b *").assertIsDisplayed().annotated()
        // Each predicate must match exactly one span; an extra entry would mean a marker was
        // styled instead of removed.
        assertEquals(listOf("bold"), first.styled { it.fontWeight == FontWeight.Bold })
        assertEquals(listOf("soft"), first.styled { it.fontStyle == FontStyle.Italic })
        assertEquals(listOf("gone"), first.styled { it.textDecoration == TextDecoration.LineThrough })
        // The asterisks inside backticks stay as text and sit within the monospace span.
        assertEquals(listOf("**raw**"), first.styled { it.fontFamily == FontFamily.Monospace })

        // An unclosed marker styles everything to the end.
        val second = onNodeWithText("openended").annotated()
        // The combined span begins right after the markers and runs to the end of the text.
        assertEquals(listOf("ended"), second.styled { it.fontWeight == FontWeight.Bold && it.fontStyle == FontStyle.Italic })
    }

    @Test
    fun offersOnlyGivenActionsAndHidesThemWhileGenerating() = runComposeUiTest {
        val swiped = mutableListOf<Int>()
        var deleted = 0
        // Backed by Compose state, so flipping it later recomposes the bubble without a second
        // setContent.
        var generating by mutableStateOf(false)
        setContent {
            NokoTheme(darkTheme = false) {
                MessageBubble(
                    reply("second", swipes = listOf("first", "second"), activeIndex = 1),
                    null, null, false, false, false, false, generating,
                    null, null, null, { deleted++ }, { swiped += it },
                )
            }
        }
        // activeIndex 1 of two swipes shows as 2/2, counting from one.
        onNodeWithText("2/2").assertIsDisplayed()
        onNodeWithContentDescription("Previous reply").performClick()
        // Previous passes -1 to the swipe callback, which is a step and not an index.
        assertEquals(listOf(-1), swiped.toList())
        onNodeWithContentDescription("Delete").performClick()
        assertEquals(1, deleted)
        // Null callbacks are actions not offered.
        onNodeWithContentDescription("Edit").assertDoesNotExist()
        onNodeWithContentDescription("Regenerate").assertDoesNotExist()

        generating = true
        waitForIdle()
        // While generating, even the offered actions and the counter are gone.
        onNodeWithContentDescription("Delete").assertDoesNotExist()
        onNodeWithText("2/2").assertDoesNotExist()
        // The reply text itself stays on screen while generating; only the controls go.
        assertTrue(onNodeWithText("second").assertIsDisplayed().annotated().text == "second")
    }
}
