/*
 * Deletes one passkey inside a coroutine. It sets busy, calls AuthManager.deletePasskey with the
 * passkey's id, then refreshes both lists through reloadPasskeysAndSessions, which it hands the
 * loading, error, passkeys and sessions states. Any throwable is turned into a readable message in
 * error.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyInfo
import chat.noko.core.auth.SessionInfo
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CoroutineScope

/** Deletes the given passkey, then reloads the passkey and session lists. */
internal class SecurityScreenDeletePasskey(
    private val pk: PasskeyInfo,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val passkeys: MutableState<List<PasskeyInfo>>,
    private val sessions: MutableState<List<SessionInfo>>,
    private val pendingPasskeyDelete: MutableState<PasskeyInfo?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            AuthManager.deletePasskey(pk.id)
            // This runs only when the delete returned without throwing, so a failed delete leaves
            // the current lists as they were.
            reloadPasskeysAndSessions(loading, error, passkeys, sessions)
        } catch (t: Throwable) {
            error.value = humanizeAuthException(t)
        } finally {
            busy.value = false
            // The pending passkey is cleared even on failure, so a retry needs the passkey to be
            // chosen again.
            pendingPasskeyDelete.value = null
        }
    }
}
