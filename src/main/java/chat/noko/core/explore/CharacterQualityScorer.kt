package chat.noko.core.explore

import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Scores a character's authored prose against bundled slop-word and slop-trigram lists.
 *
 * The result combines a voice score (slop-word rate), an originality score (slop-trigram
 * rate) and a variety score (MATTR over 500-token windows) into a weighted composite.
 *
 * The vocabulary lists are loaded lazily from the bundled resources and cached.
 */
object CharacterQualityScorer {

    // region Result types

    data class FlaggedPhrase(
        val phrase: String,
        val count: Int,
    )

    data class SlopScore(
        val voice: Int,
        /** Stored as `mattr * 100`, 0..100. */
        val variety: Int,
        val originality: Int,
        val composite: Int,
        val flaggedWords: List<FlaggedPhrase>,
        val flaggedTrigrams: List<FlaggedPhrase>,
        val tokenCount: Int,
    ) {
        val unscoreable: Boolean get() = tokenCount < MIN_SCOREABLE_TOKENS
    }

    // endregion

    // region Public API

    suspend fun score(text: String): SlopScore =
        // The lists must be loaded before scoring. Otherwise scoreInternal sees null lists and
        // counts no hits.
        withContext(Dispatchers.Default, CharacterQualityScorerScoreBlock(text))

    /**
     * Concatenate authored fields with `\n\n`, scoring the whole bundle at once.
     * Blank fields are skipped.
     */
    suspend fun scoreFields(fields: Array<String>): SlopScore {
        val bundle = fields
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        // If every field is blank, the bundle is empty. It then tokenizes to zero tokens and comes
        // back unscoreable.
        return score(bundle)
    }

    // endregion

    // region Resource loading

    @Volatile private var slopWords: Set<String>? = null
    @Volatile private var slopTrigrams: Set<String>? = null
    // Each entry is one or more lowercase words (each optionally with one inner
    // apostrophe) separated by whitespace. Only the first such run is kept.
    private val ENTRY_PATTERN = Regex("""[a-z]+(?:'[a-z]+)?(?:\s+[a-z]+(?:'[a-z]+)?)*""")

    /** Loads `slop_words.json` and `slop_trigrams.json` once. Subsequent calls return immediately. */
    internal suspend fun ensureLoaded() {
        // Concurrent first callers can each pass this check and read the resources. Each one
        // assigns sets parsed from the same bytes.
        if (slopWords != null && slopTrigrams != null) return
        val words = readResource("files/slop_words.json")
        val trigrams = readResource("files/slop_trigrams.json")
        slopWords = parseList(words)
        slopTrigrams = parseList(trigrams)
    }

    private suspend fun readResource(path: String): ByteArray {
        return Res.readBytes(path)
    }

    private fun parseList(bytes: ByteArray): Set<String> {
        val arr = nokoJson.parseToJsonElement(bytes.decodeToString())
        // Any top-level value that is not an array yields an empty set. With empty sets nothing
        // matches, so voice and originality both score 100.
        if (arr !is JsonArray) return emptySet()
        val out = HashSet<String>(arr.size)
        for (entry in arr) {
            // Only the first element of each inner array is used, and only when it is a JSON
            // primitive. Other entries are skipped.
            if (entry is JsonArray && entry.isNotEmpty()) {
                val first = entry.firstOrNull()
                if (first is JsonPrimitive) {
                    val raw = first.content.lowercase()
                    // Keep only the well-formed phrase part so malformed entries
                    // don't poison the membership set.
                    val cleaned = ENTRY_PATTERN.find(raw)?.value
                    if (!cleaned.isNullOrEmpty()) out.add(cleaned)
                }
            }
        }
        return out
    }

    // endregion

    // region Scoring

    /** Scores synchronously against whatever lists are already loaded. */
    internal fun scoreInternal(text: String): SlopScore {
        val tokens = tokenize(text)
        val tokenCount = tokens.size
        // Short texts skip ratio scoring because a few hits would swing the per-1000 rates wildly.
        // Every dimension reports NEUTRAL_SCORE instead.
        if (tokenCount < MIN_SCOREABLE_TOKENS) {
            return SlopScore(
                voice = NEUTRAL_SCORE,
                variety = NEUTRAL_SCORE,
                originality = NEUTRAL_SCORE,
                composite = NEUTRAL_SCORE,
                flaggedWords = emptyList(),
                flaggedTrigrams = emptyList(),
                tokenCount = tokenCount,
            )
        }
        // If the lists were never loaded, these fall back to empty sets and no hits are counted.
        val words = slopWords.orEmpty()
        val trigrams = slopTrigrams.orEmpty()

        // 1-gram matches
        val wordHits = LinkedHashMap<String, Int>()
        var wordCount = 0
        for (t in tokens) {
            if (t in words) {
                wordHits[t] = (wordHits[t] ?: 0) + 1
                wordCount += 1
            }
        }

        // 3-gram matches over every run of three consecutive tokens.
        val trigramHits = LinkedHashMap<String, Int>()
        var trigramCount = 0
        if (tokenCount >= 3) {
            // For example, 25 tokens yield 23 trigrams. Keys join tokens with a single space, so
            // they only match list entries that use single spaces.
            val stop = tokenCount - 2
            for (i in 0 until stop) {
                val key = "${tokens[i]} ${tokens[i + 1]} ${tokens[i + 2]}"
                if (key in trigrams) {
                    trigramHits[key] = (trigramHits[key] ?: 0) + 1
                    trigramCount += 1
                }
            }
        }

        // Rates are normalised to 1000 tokens so texts of different lengths compare. For example,
        // 5 hits in 250 tokens give a rate of 20.
        val wordPer1k = wordCount.toDouble() / tokenCount * 1000.0
        val trigPer1k = trigramCount.toDouble() / tokenCount * 1000.0
        val mattr = mattr500(tokens)

        val voice = scoreVoice(wordPer1k)
        val originality = scoreOriginality(trigPer1k)
        // toInt truncates toward zero, so an MATTR of 0.876 becomes 87.
        val variety = (mattr * 100).toInt().coerceIn(0, 100)
        val composite = composite(wordPer1k, trigPer1k, mattr)

        // The sort is stable, so entries with equal counts keep the order in which they were first
        // seen in the text, as the LinkedHashMap records it.
        val flaggedWords = wordHits.entries
            .sortedWith(FlaggedWordsComparator())
            .take(FLAGGED_TOP_N)
            .map { FlaggedPhrase(it.key, it.value) }
        val flaggedTrigrams = trigramHits.entries
            .sortedWith(FlaggedTrigramsComparator())
            .take(FLAGGED_TOP_N)
            .map { FlaggedPhrase(it.key, it.value) }

        return SlopScore(voice, variety, originality, composite, flaggedWords, flaggedTrigrams, tokenCount)
    }

    // endregion

    // region Tokeniser
    //
    // Lowercases, folds typographic quotes, extracts `[a-z']+` runs, strips
    // apostrophes at the edges and keeps only words with at most one inner
    // apostrophe. Examples:
    //   "don't-stop"    → [don't, stop]
    //   "'h' "          → [h]
    //   "'" or "''"     → []
    // Punctuation other than apostrophes (`,`, `.`, `!`, `?`, `:`, `;`, `-`) is
    // always a token boundary on both sides of the match.

    internal fun tokenize(s: String): List<String> {
        val normalised = normaliseQuotes(s.lowercase())
        val raw = TOKEN_PATTERN.findAll(normalised).map { it.value }
        return raw
            .map { it.trim('\'') }
            .filter { it.isNotEmpty() && ALPHA_PATTERN.matches(it) }
            .toList()
    }

    /** Folds typographic apostrophes and quotes to their ASCII forms. */
    private fun normaliseQuotes(s: String): String = buildString(s.length) {
        for (c in s) {
            append(
                when (c) {
                    '‘', '’', '‚', '‛', '′', '＇',
                    'ʼ', '`' -> '\''
                    '“', '”', '„', '‟', '″', '＂',
                    '«', '»' -> '"'
                    else -> c
                }
            )
        }
    }

    private val TOKEN_PATTERN: Regex = Regex("[a-z']+")

    private val ALPHA_PATTERN: Regex = Regex("^[a-z]+(?:'[a-z]+)?$")

    // endregion

    // region Primitive scoring functions

    /** Moving-average type-token ratio over 500-token windows. */
    private fun mattr500(tokens: List<String>): Double {
        val n = tokens.size
        if (n == 0) return 0.0
        if (n < MATTR_WINDOW) {
            // Whole token sequence is one window.
            return tokens.toSet().size.toDouble() / n
        }
        // Rolling MATTR[500]: for each start position `s` in [0, n - 500],
        // compute the type-token ratio of the 500-token window starting at `s`,
        // then average across all positions.
        var sum = 0.0
        var windows = 0
        var s = 0
        // There are n - 499 windows. For example, 600 tokens give 101 windows. Each window builds
        // a 500-element set, so the cost grows with (n - 499) × 500.
        val last = n - MATTR_WINDOW
        while (s <= last) {
            sum += tokens.subList(s, s + MATTR_WINDOW).toSet().size.toDouble() / MATTR_WINDOW
            windows += 1
            s += 1
        }
        return if (windows == 0) 0.0 else sum / windows
    }

    private fun scoreVoice(wordPer1k: Double): Int {
        // Each slop word per 1000 tokens costs 1/0.6 points. For example, a rate of 12 gives 100 -
        // 20 = 80, and rates of 60 or more clamp to 0. A rate of zero gives exactly 100.
        var voice = ((100.0 - wordPer1k / VOICE_SCALE_DIVISOR).toInt())
        if (voice < 0) voice = 0
        if (voice > 100) voice = 100
        return voice
    }

    private fun scoreOriginality(trigPer1k: Double): Int {
        // Trigrams are weighted three times as heavily as words. For example, a rate of 4 per 1000
        // tokens gives 100 - 20 = 80, and rates of 20 or more clamp to 0.
        var originality = ((100.0 - trigPer1k / ORIGINALITY_SCALE_DIVISOR).toInt())
        if (originality < 0) originality = 0
        if (originality > 100) originality = 100
        return originality
    }

    /**
     * This recomputes the three sub-scores with the same formulas used in scoreInternal, so the
     * composite always matches the reported fields. For example, voice 80, originality 80 and
     * variety 60 give 40 + 24 + 12 = 76.
     */
    private fun composite(wordPer1k: Double, trigPer1k: Double, mattr: Double): Int {
        val voice = scoreVoice(wordPer1k)
        val originality = scoreOriginality(trigPer1k)
        val variety = (mattr * 100).toInt().coerceIn(0, 100)
        return ((0.5 * voice + 0.3 * originality + 0.2 * variety).toInt()).coerceIn(0, 100)
    }

    // endregion

    const val THRESHOLD_GOOD = 75
    const val THRESHOLD_OK = 50
    const val THRESHOLD_WARN = 30

    // Divisors of the normalisation formula `score = 100 - rate / DIVISOR`.
    private const val VOICE_SCALE_DIVISOR = 0.6
    private const val ORIGINALITY_SCALE_DIVISOR = 0.2

    /**
     * Minimum token count for ratio-based scoring. Below this every score is
     * [NEUTRAL_SCORE] instead of scoring a short stub.
     */
    const val MIN_SCOREABLE_TOKENS = 25

    /** The score reported for every dimension when [SlopScore.unscoreable] is true. */
    const val NEUTRAL_SCORE = 70

    // Window size for MATTR.
    private const val MATTR_WINDOW = 500

    // Maximum flagged entries kept per list.
    private const val FLAGGED_TOP_N = 25
}
