package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.auth.PasskeyResult
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Sign in with an existing passkey: fetch the login options, run the
 * assertion ceremony and hand the result back to the server.
 */
internal class OnboardingScreenPasskeySignIn(
    private val passkey: PasskeyCeremony,
    private val cancelledMsg: String,
    private val busyDelegate: MutableState<Boolean>,
    private val authErrorDelegate: MutableState<String?>,
    private val signupInitiatedDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Busy is set first and cleared after the try, so every path ends with it back at false unless
     * a cancellation is rethrown.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        busyDelegate.value = true
        // A new attempt starts with no error and clears any signup flag left from an earlier
        // attempt.
        authErrorDelegate.value = null
        // Sign-in always clears this flag, while signup sets it to true.
        signupInitiatedDelegate.value = false
        try {
            // A throw from begin skips the ceremony and lands in the catch below.
            val optionsJson = AuthManager.passkeyLoginBegin()
            // The options from the server go straight into the ceremony; only a success is sent
            // back to finish the login.
            when (val res = passkey.get(optionsJson)) {
                is PasskeyResult.Success -> AuthManager.passkeyLoginFinish(res.payloadJson)
                is PasskeyResult.Cancelled -> authErrorDelegate.value = cancelledMsg
                is PasskeyResult.Failure -> authErrorDelegate.value = res.message
            }
        } catch (c: CancellationException) {
            // Rethrown ahead of the general catch, so a cancelled coroutine stops instead of
            // having the cancellation recorded as an auth error.
            throw c
        } catch (t: Throwable) {
            // Throwable is caught, so any failure from begin, the ceremony or finish ends here
            // rather than leaving the screen busy.
            if (t is AuthException && t.errorCode == "account_suspended") {
                // A suspended account is recorded in the local session
                // instead of being shown as a plain error.
                AuthManager.markSuspended(t.message)
            } else {
                // Every other failure becomes a readable message for the screen.
                authErrorDelegate.value = humanizeAuthException(t)
            }
        }
        // This is not inside a finally, so it runs after the try or after the non-cancellation
        // catch.
        busyDelegate.value = false
    }
}
