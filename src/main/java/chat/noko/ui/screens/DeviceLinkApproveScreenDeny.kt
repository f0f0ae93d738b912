/*
 * Sends a denial for one device link code as a suspend function value, reporting nothing back.
 */
package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager
import kotlinx.coroutines.CoroutineScope

internal class DeviceLinkApproveScreenDeny(
    private val code: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures while denying are ignored.
        scope.runCatching { AuthManager.denyDeviceLink(code) }
    }
}
