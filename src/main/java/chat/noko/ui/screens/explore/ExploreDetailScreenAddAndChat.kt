/*
 * Refreshes the access token, adds the shown card to personas, then opens the chat, reporting
 * failures through addError.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthManager
import chat.noko.model.ExploreCard
import kotlinx.coroutines.CoroutineScope

/**
 * Add the current card to the user's personas and open a chat for [cardId].
 */
internal class ExploreDetailScreenAddAndChat(
    private val errSignin: String,
    private val api: ExploreApi,
    private val onStartChat: (String) -> Unit,
    private val cardId: String,
    private val addError: MutableState<String?>,
    private val adding: MutableState<Boolean>,
    private val card: MutableState<ExploreCard?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val token = AuthManager.ensureFreshAccess()
        // A missing token returns before the try, so adding is cleared here by hand instead of by
        // finally.
        if (token == null) { addError.value = errSignin; adding.value = false; return }
        try {
            // A null card throws here, which is caught and shown as addError, and onStartChat is
            // then skipped.
            addToPersonas(api, token, card.value!!)
            onStartChat(cardId)
        } catch (t: Throwable) {
            addError.value = humanizeException(t)
        } finally {
            adding.value = false
        }
    }
}
