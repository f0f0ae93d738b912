/*
 * Deletes one character as a suspend action: it sets deleting, gets a fresh access token, calls
 * the API, then drops every card with that id from cards. On success or failure pendingDelete is
 * cleared, and deleting is always reset.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreApiException
import chat.noko.core.api.MineCard
import chat.noko.core.auth.AuthManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.my_characters_error_delete
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.getString

internal class MyCharactersScreenDeleteCharacter(
    private val api: ExploreApi,
    private val card: MineCard,
    private val deleting: MutableState<Boolean>,
    private val cards: MutableState<List<MineCard>>,
    private val pendingDelete: MutableState<MineCard?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deleting.value = true
        try {
            val access = AuthManager.ensureFreshAccess()
            // With no token the API is not called and the list stays as it is, yet pendingDelete
            // is still cleared and no error is set.
            if (access != null) {
                api.deleteCharacter(access, card.id)
                cards.value = cards.value.filterNot { it.id == card.id }
            }
            pendingDelete.value = null
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a delete
            // error.
            throw c
        } catch (e: Throwable) {
            // An ExploreApiException's message is used; other errors, or a null message, fall back
            // to the localized resource string.
            error.value = (e as? ExploreApiException)?.message
                ?: getString(Res.string.my_characters_error_delete)
            pendingDelete.value = null
        } finally {
            // Runs on cancellation too, so deleting never stays stuck true.
            deleting.value = false
        }
    }
}
