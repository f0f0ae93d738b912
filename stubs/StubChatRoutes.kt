/*
 * Noko server stand-in (test/dev only, not the real backend): the inference routes — the model
 * list and chat completions streamed as SSE frames. The reply is composed from the request
 * (character, persona, last message, reply length, continue nudge), with reasoning frames when
 * asked, `<it>` internal thoughts when the modifier asks, a usage frame and `[DONE]`; every chat
 * is charged to the user's UTC day and month after the quota check.
 */
package chat.noko.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A model the stand-in serves, with prices in micro-dollars per million tokens. */
data class StubModel(val id: String, val name: String, val contextLength: Int, val promptMicrosPerMtok: Long, val completionMicrosPerMtok: Long)

/** Routes under `/v1/inference`. */
object StubChatRoutes {
    /** The continue nudge the app sends as the last user turn. */
    const val CONTINUE_NUDGE = "Continue your last message without repeating its original content."

    val models = listOf(
        StubModel("yume", "Yume", 32768, 500_000L, 1_500_000L),
        StubModel("yume-lite", "Yume Lite", 16384, 100_000L, 300_000L),
    )

    fun route(call: StubCall, st: StubState, settings: StubSettings): Boolean {
        val seg = call.segments
        when {
            seg == listOf("v1", "inference", "models") && call.method == "GET" -> listModels(call, st)
            seg == listOf("v1", "inference", "chat", "completions") && call.method == "POST" -> chat(call, st, settings)
            else -> return false
        }
        return true
    }

    /** Dollars per token as the decimal string the app reads. */
    private fun perToken(microsPerMtok: Long): String =
        java.math.BigDecimal(microsPerMtok).movePointLeft(12).stripTrailingZeros().toPlainString()

    private fun listModels(call: StubCall, st: StubState) {
        synchronized(st.lock) { st.authenticate(call) }
        call.respondJson(200, buildJsonObject {
            putJsonArray("data") {
                models.forEach { m ->
                    addJsonObject {
                        put("id", m.id)
                        put("name", m.name)
                        put("context_length", m.contextLength)
                        putJsonObject("pricing") {
                            put("prompt", perToken(m.promptMicrosPerMtok))
                            put("completion", perToken(m.completionMicrosPerMtok))
                        }
                        put("reserve_input_micros_per_mtok", m.promptMicrosPerMtok)
                    }
                }
            }
        })
    }

    private fun JsonElement?.text(key: String): String =
        ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

    /** The parts of a chat request the reply is built from. */
    private class Turn(
        val speaker: String,
        val addressee: String,
        val personality: String,
        val scenario: String,
        val lastUser: String,
        /** The assistant message to continue, when the last turn is the continue nudge. */
        val continuing: String?,
        val length: String?,
        val thoughts: Boolean,
        val reasoning: Boolean,
    ) {
        /** ", <persona name>" for addressing them, or nothing without a persona. */
        val vocative: String get() = if (addressee == "you") "" else ", $addressee"
    }

    private fun chat(call: StubCall, st: StubState, settings: StubSettings) {
        val req = call.json()
        val user = synchronized(st.lock) { st.authenticate(call).first }
        val modelId = req.text("model")
        val messages = (req["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        if (modelId.isBlank() || messages.isEmpty()) throw StubHttpError(400, "invalid_request", "model and messages are required")
        val model = models.firstOrNull { it.id == modelId } ?: throw StubHttpError(400, "unknown_model", "Unknown model: $modelId")
        synchronized(st.lock) {
            if (st.dayUsage(user.id).costMicros >= settings.dailyLimitMicros && user.creditMicros <= 0) {
                throw StubHttpError(402, "quota_exceeded", "Daily usage limit exceeded.")
            }
            if (st.monthCost(user.id) >= settings.monthlyLimitMicros && user.creditMicros <= 0) {
                throw StubHttpError(402, "quota_exceeded", "Monthly usage limit exceeded.")
            }
        }

        val persona = req["persona"]
        val character = req["character"]
        val modifiers = req["modifiers"] as? JsonObject
        val last = messages.last()
        val isNudge = last.text("role") == "user" && last.text("content").trim() == CONTINUE_NUDGE
        val lastUser = messages.lastOrNull { it.text("role") == "user" && it.text("content").trim() != CONTINUE_NUDGE }?.text("content").orEmpty()
        val turn = Turn(
            speaker = character.text("name").ifBlank { "Assistant" },
            addressee = persona.text("name").ifBlank { "you" },
            personality = character.text("personality"),
            scenario = character.text("scenario"),
            lastUser = lastUser,
            continuing = if (isNudge) messages.dropLast(1).lastOrNull { it.text("role") == "assistant" }?.text("content").orEmpty() else null,
            length = (modifiers?.get("reply_length") as? JsonPrimitive)?.content,
            thoughts = (modifiers?.get("internal_thoughts") as? JsonPrimitive)?.content == "true",
            reasoning = req["reasoning"].let { it != null && it !is JsonNull },
        )
        val promptChars = messages.sumOf { it.text("content").length } +
            persona.text("name").length + persona.text("description").length +
            listOf("name", "description", "personality", "scenario", "example_dialogue").sumOf { character.text(it).length }
        // Prompt tokens are estimated as characters divided by four, not counted by a tokenizer.
        // For example, 1,000 characters give 250 tokens, and completion tokens are counted the
        // same way. The usage frame below always reports 0 cached tokens.
        val promptTokens = promptChars / 4L

        val plan = if (turn.reasoning) plan(turn) else ""
        val content = (if (turn.thoughts) "<it>${thought(turn)}</it>" else "") + reply(turn)

        val ex = call.exchange
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var sentReasoning = 0
        var sentContent = 0
        fun frame(data: String) {
            out.write("data: $data\n\n".toByteArray())
            out.flush()
        }
        fun delta(key: String, text: String) = buildJsonObject {
            putJsonArray("choices") { addJsonObject { putJsonObject("delta") { put(key, text) } } }
        }.toString()
        try {
            for (piece in pieces(plan)) {
                frame(delta("reasoning", piece))
                sentReasoning += piece.length
                Thread.sleep(settings.frameDelayMs)
            }
            for (piece in pieces(content)) {
                frame(delta("content", piece))
                sentContent += piece.length
                Thread.sleep(settings.frameDelayMs)
            }
            frame(buildJsonObject {
                put("choices", JsonArray(emptyList()))
                putJsonObject("usage") {
                    put("prompt_tokens", promptTokens)
                    put("completion_tokens", sentContent / 4L)
                    putJsonObject("prompt_tokens_details") { put("cached_tokens", 0) }
                }
            }.toString())
            frame("[DONE]")
        } finally {
            // Charged for what was produced, also when the client stopped the stream early.
            val completion = sentContent / 4L
            val reasoningTokens = sentReasoning / 4L
            synchronized(st.lock) {
                if (st.users.containsKey(user.id)) {
                    val d = st.dayUsage(user.id)
                    d.promptTokens += promptTokens
                    d.completionTokens += completion
                    d.reasoningTokens += reasoningTokens
                    d.costMicros += (promptTokens * model.promptMicrosPerMtok +
                        (completion + reasoningTokens) * model.completionMicrosPerMtok) / 1_000_000L
                }
            }
            runCatching { out.close() }
            ex.close()
        }
    }

    /** Splits [text] into frames of about three words, keeping the spaces. */
    private fun pieces(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val words = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()
        return words.chunked(3) { it.joinToString("") }
    }

    /** First clause of a profile text, lowercased at its start, for use inside a sentence. */
    private fun clause(text: String, max: Int = 80): String {
        val c = text.trim().split(Regex("[.!?\\n]")).first().trim().trimEnd(',', ';', ':')
        val cut = if (c.length > max) c.take(max).substringBeforeLast(' ') + "…" else c
        return cut.replaceFirstChar { it.lowercase() }
    }

    /** The last user message, shortened for quoting. */
    private fun quote(turn: Turn): String {
        val q = turn.lastUser.trim().replace(Regex("\\s+"), " ")
        return if (q.length > 60) q.take(60).substringBeforeLast(' ') + "…" else q
    }

    private fun thought(turn: Turn): String = if (turn.lastUser.isBlank()) {
        "${turn.speaker} wonders what ${turn.addressee} will say first."
    } else {
        "${turn.speaker} thinks: why would ${turn.addressee} say \"${quote(turn)}\" right now?"
    }

    private fun plan(turn: Turn): String {
        val size = when (turn.length) { "short" -> "one sentence"; "long" -> "several sentences"; else -> "two or three sentences" }
        val task = if (turn.continuing != null) "Continue the last reply without repeating it" else
            if (turn.lastUser.isBlank()) "Open the conversation" else "Answer \"${quote(turn)}\""
        return "$task as ${turn.speaker}, speaking to ${turn.addressee}, in $size." +
            (if (turn.personality.isNotBlank()) " Stay ${clause(turn.personality, 40)}." else "")
    }

    /** The visible reply: one sentence, two or three, or several, by the reply length. */
    private fun reply(turn: Turn): String {
        val q = quote(turn)
        // The reply is chosen from a hash of the request text, so the same last message and
        // continued text always give the same opener and sentences. A sampled model answer can
        // differ between calls.
        val seed = (turn.lastUser + (turn.continuing ?: "")).hashCode().let { if (it < 0) -it else it }
        val opener = listOf("leans in", "smiles", "tilts their head", "pauses for a moment")[seed % 4]
        val sentences = mutableListOf<String>()
        if (turn.continuing != null) {
            sentences += "*${turn.speaker} goes on after a breath.* And that is not the whole of it${turn.vocative}."
            sentences += if (turn.personality.isNotBlank()) "Someone ${clause(turn.personality)} does not leave a story half told." else "There is more I meant to say."
        } else if (q.isBlank()) {
            sentences += "*${turn.speaker} $opener.* Hello${turn.vocative}."
            sentences += "What would you like to talk about?"
        } else {
            sentences += "*${turn.speaker} $opener.* \"$q\" — I heard you${turn.vocative}."
            sentences += if (turn.personality.isNotBlank()) "Being ${clause(turn.personality)}, I can't let that pass without an answer." else "I can't let that pass without an answer."
        }
        if (turn.scenario.isNotBlank()) sentences += "Here, where ${clause(turn.scenario)}, it matters more than you think."
        sentences += "Tell me more — what made you think of it?"
        sentences += "*${turn.speaker} waits, ready for whatever comes next.*"
        val count = when (turn.length) { "short" -> 1; "long" -> sentences.size; else -> minOf(3, sentences.size) }
        return sentences.take(count).joinToString(" ")
    }
}
