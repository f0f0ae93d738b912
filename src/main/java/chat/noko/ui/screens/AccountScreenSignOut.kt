package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Signs out, swallowing any failure via `runCatching`, then clears the
 * busy flag and hides the sign-out dialog.
 */
internal class AccountScreenSignOut(
    private val signingOut: MutableState<Boolean>,
    private val showSignOut: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * runCatching also catches cancellation, so both flags are still reset and the dialog closes
     * when this coroutine is cancelled mid sign-out.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        signingOut.value = true
        // The sign-out result is discarded, so the dialog closes even when signing out failed.
        scope.runCatching { AuthManager.signOut() }
        // These lines run only after signOut has returned or thrown.
        signingOut.value = false
        showSignOut.value = false
    }
}
