/*
 * Approves a device link for one code as a suspend function value, reporting progress, a readable
 * error and success through three Compose states.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.humanizeAuthException
import kotlinx.coroutines.CoroutineScope

internal class DeviceLinkApproveScreenApprove(
    private val code: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val done: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // Clears any earlier error so a retry starts clean.
        error.value = null
        try {
            AuthManager.approveDeviceLink(code)
            done.value = true
        } catch (t: Throwable) {
            error.value = humanizeAuthException(t)
        } finally {
            // Runs in finally so busy drops after both success and failure.
            busy.value = false
        }
    }
}
