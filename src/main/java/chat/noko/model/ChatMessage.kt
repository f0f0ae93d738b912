package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * One message of a chat. An assistant message may hold several candidates ([swipes]); [content]
 * is the one at [activeIndex].
 */
@Serializable
data class ChatMessage(
    val id: String,
    val role: Role,
    val content: String,
    val reasoning: String? = null,
    val reasoningDurationMs: Long? = null,
    val internalThoughts: String? = null,
    val isGreeting: Boolean = false,
    val blocked: Boolean = false,
    val blockReason: String? = null,
    val swipes: List<String> = emptyList(),
    val activeIndex: Int = 0,
    val createdAt: Long = 0L,
) {
    /**
     * Who wrote the message.
     */
    @Serializable
    enum class Role { USER, ASSISTANT }

    /**
     * How many candidates the message has; a message never regenerated has one.
     */
    val swipeCount: Int get() = maxOf(1, swipes.size)

    /**
     * Makes candidate [index] the shown one, keeping the current content in its slot; the same
     * message when [index] is out of range or already shown.
     */
    fun swipeTo(index: Int): ChatMessage {
        // Example: swipes [a, b], activeIndex 0, content edited to a2; swipeTo(1) gives content b,
        // swipes [a2, b], activeIndex 1.
        if (index == activeIndex || index !in 0 until swipeCount) return this
        val all = storedSwipes()
        return copy(content = all[index], swipes = all, activeIndex = index)
    }

    /**
     * Keeps the current content as a candidate and appends an empty one, made active, for a new
     * reply to stream into.
     */
    fun addRegeneration(): ChatMessage {
        // Example: no swipes and content "hi" give swipes ["hi", ""] and activeIndex 1.
        val all = storedSwipes() + ""
        return copy(
            content = "",
            reasoning = null,
            reasoningDurationMs = null,
            internalThoughts = null,
            blocked = false,
            blockReason = null,
            swipes = all,
            activeIndex = all.lastIndex,
        )
    }

    /**
     * The list is never empty, so coerceIn cannot throw; an out-of-range activeIndex writes
     * content into the first or last slot.
     */
    private fun storedSwipes(): List<String> {
        val all = swipes.ifEmpty { listOf(content) }.toMutableList()
        all[activeIndex.coerceIn(0, all.lastIndex)] = content
        return all
    }
}
