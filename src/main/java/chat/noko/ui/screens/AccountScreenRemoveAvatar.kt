package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps a best-effort avatar delete with busy/error state: a failure must
 * not strand the spinner or throw out of the scope, but the user still
 * gets an error message.
 */
internal class AccountScreenRemoveAvatar(
    private val avatarBusy: MutableState<Boolean>,
    private val avatarError: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The previous error is cleared before retrying, so a stale message never sits beside a
        // running spinner.
        avatarBusy.value = true; avatarError.value = null
        try {
            AuthManager.deleteAvatar()
        } catch (t: Throwable) {
            // Catching Throwable includes cancellation, so a cancelled delete also leaves an error
            // message set and is not rethrown.
            avatarError.value = humanizeAuthException(t)
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays set.
            avatarBusy.value = false
        }
    }
}
