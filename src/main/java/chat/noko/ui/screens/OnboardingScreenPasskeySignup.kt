/*
 * Runs a passkey signup as a suspend function object that the onboarding screen invokes. It clears
 * the error flags and asks the server to begin a signup for the nick, then hands the returned
 * options to the platform passkey ceremony. Depending on the ceremony result, it either finishes
 * or cancels that server-side signup. Every outcome is reported through the shared Compose states.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.auth.AuthException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.auth.PasskeyResult
import chat.noko.core.auth.humanizeAuthException
import chat.noko.ui.util.ShakeController

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Passkey signup flow launched from the onboarding screen: begins the signup, runs the
 * platform passkey ceremony and finishes or cancels the signup on the server.
 */
internal class OnboardingScreenPasskeySignup(
    private val nick: String,
    private val passkey: PasskeyCeremony,
    private val cancelledMsg: String,
    private val takenMsg: String,
    private val usernameShake: ShakeController,
    private val busy: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val usernameError: MutableState<String?>,
    private val signupInitiated: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        authError.value = null
        usernameError.value = null
        // This flag is set before any network call and is not reset on failure, so the screen sees
        // that an attempt began even if it then fails.
        signupInitiated.value = true
        try {
            val begin = AuthManager.passkeySignupBegin(nick)
            // The options are turned back into JSON text because the ceremony takes a string, not
            // a parsed element.
            val optionsJson = Json.encodeToString(JsonElement.serializer(), begin.options)
            when (val res = passkey.create(optionsJson)) {
                is PasskeyResult.Success -> AuthManager.passkeySignupFinish(begin.signup_id, res.payloadJson)
                is PasskeyResult.Cancelled -> {
                    authError.value = cancelledMsg
                    // runCatching keeps a failed cancel from reaching the catch block, which would
                    // overwrite the cancelled message.
                    runCatching { AuthManager.passkeySignupCancel(begin.signup_id) }
                }
                is PasskeyResult.Failure -> {
                    authError.value = res.message
                    runCatching { AuthManager.passkeySignupCancel(begin.signup_id) }
                }
            }
        } catch (t: Throwable) {
            // HTTP 409 means the username is taken: flag the username field and shake it.
            if (t is AuthException && t.httpStatus == 409) {
                usernameError.value = takenMsg
                usernameShake.reject()
            } else {
                // Errors from any of the begin, create or finish steps land here.
                authError.value = humanizeAuthException(t)
            }
        } finally {
            // Runs on every path, including thrown errors, so the busy indicator is always
            // cleared.
            busy.value = false
        }
    }
}
