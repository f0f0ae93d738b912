package chat.noko.core.explore

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The scorer's rules against the bundled slop lists. */
class CharacterQualityScorerTest {
    /** [n] distinct plain words that are on neither list. */
    private fun filler(n: Int) = (0 until n).joinToString(" ") { "word" + ('a' + it / 26) + ('a' + it % 26) }

    @Test
    fun `slop words and trigrams lower voice and originality, repeats lower variety`() = runBlocking {
        // 100 tokens: "a testament to" (one trigram hit, one word hit), "tapestry" twice, 95 fillers.
        val s = CharacterQualityScorer.scoreFields(arrayOf("A testament to Tapestry, tapestry.", "", filler(95)))
        assertEquals(100, s.tokenCount)
        assertEquals(50, s.voice) // 3 hits per 100 tokens = 30 per 1000 -> 100 - 30 / 0.6
        assertEquals(50, s.originality) // 10 per 1000 -> 100 - 10 / 0.2
        assertEquals(99, s.variety) // 99 distinct of 100
        assertEquals(59, s.composite) // 0.5 * 50 + 0.3 * 50 + 0.2 * 99
        // Case is folded: "Tapestry" and "tapestry" are two hits of one word.
        assertEquals(listOf("tapestry" to 2, "testament" to 1), s.flaggedWords.map { it.phrase to it.count })
        // The trigram is listed once, while its word also counts under flaggedWords.
        assertEquals(listOf("a testament to"), s.flaggedTrigrams.map { it.phrase })
    }

    @Test
    fun `clean text scores full voice and originality`() = runBlocking {
        // 40 tokens, above the 25-token floor, so scoring applies.
        val s = CharacterQualityScorer.scoreFields(arrayOf(filler(40)))
        assertEquals(100, s.voice)
        assertEquals(100, s.originality)
        assertEquals(100, s.composite)
        assertTrue(s.flaggedWords.isEmpty())
    }

    @Test
    fun `fewer than 25 tokens is unscoreable and neutral`() = runBlocking {
        // Typographic apostrophes fold to one token each: "don’t" is a single word.
        val s = CharacterQualityScorer.scoreFields(arrayOf("Don’t delve into the tapestry.", "   ", filler(10)))
        // 5 tokens from the first field, none from the blank one, 10 fillers.
        assertEquals(15, s.tokenCount)
        assertTrue(s.unscoreable)
        // Below the floor the scores stay neutral even though slop words are present.
        assertEquals(CharacterQualityScorer.NEUTRAL_SCORE, s.composite)
        assertEquals(CharacterQualityScorer.NEUTRAL_SCORE, s.voice)
    }
}
