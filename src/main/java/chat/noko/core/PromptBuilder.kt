/*
 * Converts stored chat messages into request messages and gives a rough cost estimate for a turn,
 * counting about four characters per token. estimateTurnMicros adds the profile text tokens to the
 * message tokens, then prices the total.
 */
package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.api.ChatRequestMessage

object PromptBuilder {

    fun estimatePromptTokens(messages: List<ChatRequestMessage>): Long {
        var chars = 0L
        for (m in messages) chars += m.content.length.toLong()
        // Integer division truncates, so 10 chars give 2 tokens and fewer than 4 chars give 0.
        return chars / 4L
    }

    fun estimateTurnMicros(
        messages: List<ChatRequestMessage>,
        persona: PersonaEntry?,
        character: PersonaEntry?,
        reserveInputMicrosPerMtok: Long
    ): Long {
        // A zero or negative rate skips estimation and reserves nothing.
        if (reserveInputMicrosPerMtok <= 0L) return 0L
        val tokens = estimatePromptTokens(messages) + profileTokens(persona, character)
        // Multiplying before dividing keeps small counts from rounding to zero: 500 tokens at
        // 3,000,000 per million give 1,500.
        return tokens * reserveInputMicrosPerMtok / 1_000_000L
    }

    // Rough token count of the persona and character profile text, at about four chars per token.
    private fun profileTokens(persona: PersonaEntry?, character: PersonaEntry?): Long {
        var chars = 0L
        persona?.let { chars += (it.name.length + it.description.length).toLong() }
        character?.let {
            chars += (it.name.length + it.description.length + it.personality.length +
                it.scenario.length + (it.exampleDialogue?.length ?: 0)).toLong()
        }
        return chars / 4L
    }

    fun buildMessages(
        chatMessages: List<ChatMessage>,
        continueNudge: String? = null
    ): List<ChatRequestMessage> = buildList {
        chatMessages.forEach { msg ->
            val role = when (msg.role) {
                ChatMessage.Role.USER -> "user"
                ChatMessage.Role.ASSISTANT -> "assistant"
            }
            add(ChatRequestMessage(role, msg.content))
        }

        // The nudge goes last, as a user turn after all history.
        if (continueNudge != null) {
            add(ChatRequestMessage("user", continueNudge))
        }
    }
}
