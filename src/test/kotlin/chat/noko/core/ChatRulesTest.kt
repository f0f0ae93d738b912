/*
 * Checks three chat rules with small fixed inputs. It covers how ThinkTagStripper routes streamed
 * text into reply, reasoning and internal thoughts, how PromptBuilder builds the request list and
 * prices a turn, and when NokoGuard flags a reply. The local run helper feeds chunks in order and
 * then flushes, so each assertion sees the stripper's full output however it splits that output
 * between calls.
 */
package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.api.ChatRequestMessage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The rules chat rests on: [ThinkTagStripper] splitting, [PromptBuilder] and [NokoGuard]. */
class ChatRulesTest {
    /**
     * flush is included because the stripper can hold back a trailing fragment that might still
     * start a tag, as the "<b" at the end of the next test shows.
     */
    private fun ThinkTagStripper.run(vararg chunks: String): ThinkTagStripper.Chunk {
        val parts = chunks.map { feed(it) } + flush()
        return ThinkTagStripper.Chunk(
            parts.joinToString("") { it.content },
            parts.joinToString("") { it.reasoning },
            parts.joinToString("") { it.internalThoughts },
        )
    }

    @Test
    fun tagsSplitAcrossChunksAreRouted() {
        // Open and close tags cut at any point, matched case-blind.
        val out = ThinkTagStripper().run("Hi <thi", "nk>plan", " it</THINK", "ING>after")
        assertEquals(ThinkTagStripper.Chunk("Hi after", "plan it", ""), out)
        // A '<' far from the end that starts no tag passes straight through.
        assertEquals("a <b>bold</b> word", ThinkTagStripper().run("a <b>bold</b> word").content)
    }

    @Test
    fun internalThoughtsAndHeldTextAtStreamEnd() {
        val out = ThinkTagStripper().run("<it>she smiles", "</i", "t>Hello <b")
        assertEquals(ThinkTagStripper.Chunk("Hello <b", "", "she smiles"), out)
        // An unclosed block hands its tail to the block's part at flush.
        assertEquals(ThinkTagStripper.Chunk("", "unfinished <", ""), ThinkTagStripper().run("<think>unfinished <"))
    }

    @Test
    fun promptAndBudget() {
        val chat = listOf(
            ChatMessage("1", ChatMessage.Role.ASSISTANT, "Hello", isGreeting = true),
            ChatMessage("2", ChatMessage.Role.USER, "Hi there"),
        )
        assertEquals(
            listOf(ChatRequestMessage("assistant", "Hello"), ChatRequestMessage("user", "Hi there"), ChatRequestMessage("user", "go on")),
            PromptBuilder.buildMessages(chat, "go on"),
        )

        // 7,000 characters estimate to 1,750 tokens, four characters per token.
        val messages = listOf(ChatRequestMessage("user", "x".repeat(7_000)))
        val character = PersonaEntry("c", PersonaType.CHARACTER, name = "Ai", description = "d".repeat(998))
        assertEquals(1_750, PromptBuilder.estimatePromptTokens(messages))
        // (1,750 + 250 profile tokens) at 3,000,000 micros per million tokens.
        assertEquals(6_000, PromptBuilder.estimateTurnMicros(messages, null, character, 3_000_000))
        assertEquals(0, PromptBuilder.estimateTurnMicros(messages, null, character, 0))
    }

    @Test
    fun guardBlocksTheUsersTurnAndLongRepeats() {
        // A new line that opens with the persona name and a colon counts as speaking for the user,
        // while the same name in the middle of a line does not.
        assertNotNull(NokoGuard.scan("She nods.\nMika: okay", "Mika", emptyList()))
        assertNull(NokoGuard.scan("She nods at Mika: okay", "Mika", emptyList()))
        val long = "The rain kept falling on the old town. ".repeat(8)
        // A long reply equal to an earlier assistant message is flagged, and the same reply after
        // a different earlier message is not.
        assertNotNull(NokoGuard.scan(long, null, listOf(ChatMessage("1", ChatMessage.Role.ASSISTANT, long))))
        assertNull(NokoGuard.scan(long, null, listOf(ChatMessage("1", ChatMessage.Role.ASSISTANT, "short"))))
    }
}
