package chat.noko.core

/**
 * Streaming filter for the model's chain-of-thought tags.
 *
 * `<think>…</think>` and `<thinking>…</thinking>` blocks are routed to [Chunk.reasoning],
 * `<it>…</it>` blocks to [Chunk.internalThoughts], and everything else to [Chunk.content].
 * Tags are matched case-insensitively. When [feed] is invoked with a chunk that arrives
 * mid-tag (e.g. `"<thi"` then `"nk>"`), the partial marker is held in [pending] until
 * enough input has arrived to tell whether it starts a tag.
 * Whitespace at tag boundaries is left untouched. Call [flush] at stream end to release
 * any held-back text into the part matching the current block.
 */
class ThinkTagStripper {

    /** [content] is visible text outside any block, [reasoning] is the inner text of
     *  `<think>`/`<thinking>` blocks, and [internalThoughts] is the inner text of
     *  `<it>` blocks. */
    data class Chunk(val content: String = "", val reasoning: String = "", val internalThoughts: String = "")

    private enum class State {
        OUTSIDE,
        REASONING,
        THOUGHT,
    }

    private var state = State.OUTSIDE
    /** Tail of the input that arrived mid-tag (e.g. `"<thi"`), held for the next [feed]. */
    private var pending = StringBuilder()

    /**
     * Empty input returns an empty Chunk and leaves pending and state untouched.
     */
    fun feed(input: String): Chunk {
        if (input.isEmpty()) return Chunk()
        // Held-back text from the previous feed is prepended so that a tag split across calls is
        // matched as a whole.
        pending.append(input)
        val buf = pending.toString()
        val out = StringBuilder()
        val reasoning = StringBuilder()
        val thought = StringBuilder()
        var i = 0
        loop@ while (i < buf.length) {
            when (state) {
                State.OUTSIDE -> {
                    // "<think>" cannot match the start of "<thinking>" because the sixth character
                    // differs, so the order within THINK_OPEN does not matter.
                    val think = findAt(buf, i, THINK_OPEN)
                    if (think != null) {
                        state = State.REASONING
                        i += think.length
                        continue@loop
                    }
                    val itOpen = findAt(buf, i, IT_OPEN)
                    if (itOpen != null) {
                        state = State.THOUGHT
                        i += itOpen.length
                        continue@loop
                    }
                    // Only a '<' near the end of the buffer stops the scan. Any other character,
                    // including a '<' with eleven or more characters after it, passes straight
                    // through.
                    if (!couldStartTag(buf, i)) {
                        out.append(buf[i])
                        i++
                        continue@loop
                    }
                }
                // Inside a reasoning block — everything up to </think> or </thinking> is reasoning.
                State.REASONING -> {
                    // Only a matching close tag leaves the block. A stray "</it>" here is kept as
                    // reasoning text.
                    val close = findAt(buf, i, THINK_CLOSE)
                    if (close != null) {
                        state = State.OUTSIDE
                        i += close.length
                        continue@loop
                    }
                    if (!couldStartTag(buf, i)) {
                        reasoning.append(buf[i])
                        i++
                        continue@loop
                    }
                }
                // Inside an internal thought block — everything up to </it> is an internal thought.
                State.THOUGHT -> {
                    val close = findAt(buf, i, IT_CLOSE)
                    if (close != null) {
                        state = State.OUTSIDE
                        i += close.length
                        continue@loop
                    }
                    if (!couldStartTag(buf, i)) {
                        thought.append(buf[i])
                        i++
                        continue@loop
                    }
                }
            }
            // Possible start of a tag; hold the tail for the next feed.
            break
        }
        // Everything from the stopping index is kept. For example, "ab<thi" emits "ab" and holds
        // "<thi".
        pending = StringBuilder(buf.substring(i))
        return Chunk(out.toString(), reasoning.toString(), thought.toString())
    }

    /** Emit any held-back content. Call once at stream end. Held text inside an
     *  unterminated `<think>`/`<thinking>` block is returned as reasoning, inside an
     *  unterminated `<it>` block as internal thoughts, and otherwise as content. */
    fun flush(): Chunk {
        // Nothing is held back, so the block state is kept. A later feed still resumes inside an
        // unclosed block.
        if (pending.isEmpty()) return Chunk()
        val tail = pending.toString()
        pending = StringBuilder()
        return when (state) {
            // A held partial tag such as "<thi" is emitted verbatim because no more input can
            // complete it.
            State.OUTSIDE   -> Chunk(content = tail)
            State.REASONING -> Chunk(reasoning = tail)
            State.THOUGHT   -> Chunk(internalThoughts = tail)
        }
    }

    /** The first of [tags] found at [idx] in [buf], ignoring case, or null. */
    private fun findAt(buf: String, idx: Int, tags: Array<String>): String? =
        tags.firstOrNull { buf.regionMatches(idx, it, 0, it.length, ignoreCase = true) }

    /** True when [idx] holds a `<` with fewer characters left than the longest tag,
     *  so it may still turn into a tag once more input arrives. */
    private fun couldStartTag(buf: String, idx: Int): Boolean {
        // Only '<' can begin a tag, so other characters never cause text to be held back.
        if (buf[idx] != '<') return false
        val remaining = buf.length - idx
        // LONGEST_TAG is 11 ("</thinking>"). A '<' followed by at most ten characters waits for
        // more input, even if it can never become a tag, such as "<b".
        return remaining < LONGEST_TAG
    }

    companion object {
        // All open/close tags we recognise; [LONGEST_TAG] bounds how long [couldStartTag]
        // holds a `<` that might still turn into a tag.
        private val THINK_OPEN = arrayOf("<think>", "<thinking>")
        private val THINK_CLOSE = arrayOf("</think>", "</thinking>")
        private val IT_OPEN = arrayOf("<it>")
        private val IT_CLOSE = arrayOf("</it>")
        private val ALL_TAGS = THINK_OPEN + THINK_CLOSE + IT_OPEN + IT_CLOSE
        /**
         * Adding a longer tag raises this bound automatically, so couldStartTag holds text for
         * longer.
         */
        private val LONGEST_TAG = ALL_TAGS.maxOf { it.length }
    }
}
