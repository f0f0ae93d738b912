/*
 * Revokes one session inside a coroutine, in the same order as the passkey delete: set busy, call
 * AuthManager.revokeSession with the session's id, then reload the passkey and session lists. A
 * failure at either step is stored in error as a humanized message instead of propagating to the
 * caller.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyInfo
import chat.noko.core.auth.SessionInfo
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CoroutineScope

/** Revokes the given session, then reloads the passkey and session lists. */
internal class SecurityScreenRevokeSession(
    private val session: SessionInfo,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val passkeys: MutableState<List<PasskeyInfo>>,
    private val sessions: MutableState<List<SessionInfo>>,
    private val pendingSessionRevoke: MutableState<SessionInfo?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            AuthManager.revokeSession(session.id)
            reloadPasskeysAndSessions(loading, error, passkeys, sessions)
        } catch (t: Throwable) {
            error.value = humanizeAuthException(t)
        } finally {
            // Both resets sit in finally, so busy drops and the pending session is cleared on
            // success and on failure alike.
            busy.value = false
            pendingSessionRevoke.value = null
        }
    }
}
