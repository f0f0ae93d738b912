package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CoroutineScope

/**
 * Account deletion. On failure the error is shown and the delete dialog
 * closed; `deleting` is cleared either way.
 */
internal class AccountScreenDeleteAccount(
    private val deleting: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val showDelete: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the call so the UI shows progress while deleteAccount suspends.
        deleting.value = true
        // Clears any earlier error so only this attempt's failure is shown.
        actionError.value = null
        try {
            AuthManager.deleteAccount()
        } catch (e: Throwable) {
            // Catching Throwable also catches cancellation, so a cancelled delete shows an error
            // message and closes the dialog too.
            actionError.value = humanizeAuthException(e)
            // Only the failure path closes the dialog; after a successful delete showDelete is
            // left as it was.
            showDelete.value = false
        } finally {
            // In finally so the flag is cleared on success, failure and cancellation alike.
            deleting.value = false
        }
    }
}
