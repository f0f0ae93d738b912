/*
 * Runs a development login as a suspend function object, reporting progress and errors through the
 * three Compose states it is given.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import chat.noko.core.platform.NokoConfig
import kotlinx.coroutines.CoroutineScope

internal class OnboardingScreenDevLogin(
    private val busy: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val signupInitiated: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Resets the state at the start of each attempt, so an earlier error or signup flag does
        // not linger.
        busy.value = true; authError.value = null; signupInitiated.value = false
        try {
            val email = NokoConfig.dbgDevLoginEmail.trim().lowercase()
            // A blank email after trimming stops early with a setup hint, and the finally block
            // still clears busy.
            if (email.isBlank()) { authError.value = "Set DBG_DEVLOGIN_EMAIL in .env to use dev login"; return }
            AuthManager.devLogin(email)
        } catch (e: Throwable) {
            // Any thrown failure is turned into a display message for authError.
            authError.value = humanizeAuthException(e)
        } finally { busy.value = false }
    }
}
