package chat.noko.core.api

/** One event of a streamed chat reply, as split out of the SSE frames. */
sealed interface StreamEvent {
    /** Model reasoning, shown apart from the reply. */
    data class Reasoning(val text: String) : StreamEvent

    /** The character's internal thoughts (`<it>` text). */
    data class InternalThoughts(val text: String) : StreamEvent

    /** Visible reply text. */
    data class Content(val text: String) : StreamEvent

    /** Token counts of the finished turn. */
    data class Usage(val promptTokens: Int, val completionTokens: Int, val cachedTokens: Int) : StreamEvent
}
