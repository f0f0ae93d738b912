package chat.noko.core

import chat.noko.model.ChatMessage

/**
 * Mid-stream check of a reply: returns a [Violation] that blocks the message, or null.
 */
object NokoGuard {
    /** Why a reply was blocked: a short [code] and a readable [label]. */
    data class Violation(val code: String, val label: String)

    /** Length of the reply pieces compared against earlier messages. */
    private const val REPEAT_WINDOW = 200

    /**
     * Flags the model writing the user's turn (a line opening with "[personaName]:") and long
     * verbatim repeats of a message in [history]; the first hit wins.
     */
    fun scan(text: String, personaName: String?, history: List<ChatMessage>): Violation? {
        if (!personaName.isNullOrBlank()) {
            val prefix = "${personaName.trim()}:"
            // Indentation and letter case are ignored, and every line is checked, not just the
            // first.
            if (text.lineSequence().any { it.trimStart().startsWith(prefix, ignoreCase = true) }) {
                return Violation("user_turn", "Wrote the user's turn")
            }
        }
        if (text.length >= REPEAT_WINDOW) {
            // Messages shorter than the window cannot contain a full piece, so they are dropped
            // before the loop.
            val earlier = history.map { it.content }.filter { it.length >= REPEAT_WINDOW }
            var start = 0
            while (start + REPEAT_WINDOW <= text.length) {
                val piece = text.substring(start, start + REPEAT_WINDOW)
                if (earlier.any { it.contains(piece) }) {
                    return Violation("repeat", "Repeated an earlier message")
                }
                // Steps by half the window, so pieces overlap by 100 chars; a 500-char reply
                // checks starts 0, 100, 200 and 300.
                start += REPEAT_WINDOW / 2
            }
        }
        return null
    }
}
