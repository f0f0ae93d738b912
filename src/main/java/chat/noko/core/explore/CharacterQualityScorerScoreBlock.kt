package chat.noko.core.explore

import kotlinx.coroutines.CoroutineScope

// Makes sure the scorer is loaded, then scores the given text.
internal class CharacterQualityScorerScoreBlock(
    private val text: String,
) : suspend (CoroutineScope) -> CharacterQualityScorer.SlopScore {
    override suspend fun invoke(scope: CoroutineScope): CharacterQualityScorer.SlopScore {
        // The scorer must be loaded before scoring, so this always runs first and may suspend
        // while loading.
        CharacterQualityScorer.ensureLoaded()
        // This block switches no dispatcher; loading and scoring run in whatever context invokes
        // it.
        return CharacterQualityScorer.scoreInternal(text)
    }
}
