/*
 * Wraps loadCharacters in the same suspend (CoroutineScope) -> Unit shape as
 * MyCharactersScreenDeleteCharacter, passing the API and the loading, error and cards state
 * holders through in that order.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.MineCard
import kotlinx.coroutines.CoroutineScope

internal class MyCharactersScreenLoadCharacters(
    private val api: ExploreApi,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cards: MutableState<List<MineCard>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadCharacters(api, loading, error, cards)
    }
}
