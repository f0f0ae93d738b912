package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_error_timeout
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.ShakeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.getString

/**
 * Commits [nick] as the user's nickname, with a 30s timeout on the
 * network call and the `saving` flag held for the whole attempt.
 */
internal class AccountScreenSaveNickname(
    private val haptics: NokoHaptics,
    private val shake: ShakeController,
    private val saving: MutableState<Boolean>,
    private val nick: String,
    private val nicknameError: MutableState<String?>,
    private val editing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the timeout starts, so the spinner covers the whole wait of up to 30s.
        saving.value = true
        try {
            // The trailing true lets a null result mean only the 30s timeout fired, since
            // setNickname returns nothing usable here.
            val completed = withTimeoutOrNull(30_000L) { AuthManager.setNickname(nick); true }
            if (completed != null) {
                // Success path: clear editing only AFTER the network call
                // round-trips so the user sees the saving spinner during
                // the actual write rather than the panel collapsing
                // immediately while the call is still in flight.
                editing.value = false
            } else {
                // On timeout the editor stays open with the typed nickname, so the user can retry
                // without retyping.
                nicknameError.value = getString(Res.string.account_error_timeout)
                // A timeout gets the haptic only; the shake is kept for a 409 refusal.
                haptics.reject()
            }
        } catch (t: Throwable) {
            // Any failure, including cancellation, lands here and leaves editing on, so the panel
            // stays open for correction.
            nicknameError.value = humanizeAuthException(t)
            // Shake only when the server actually refused the value (409).
            if (t is AuthException && t.httpStatus == 409) {
                // Other failures, such as network errors, get only the message, with neither shake
                // nor haptic.
                shake.reject()
            }
        } finally {
            // The saving flag is cleared on every path, including timeout and exceptions, so the
            // spinner cannot stick.
            saving.value = false
        }
    }
}
