/*
 * Asks for camera permission as a suspend function value and stores the answer in a Compose state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.ui.platform.CameraPermission
import kotlinx.coroutines.CoroutineScope

internal class DeviceLinkApproveScreenRequestCamera(
    private val cam: CameraPermission,
    private val granted: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A refusal overwrites any earlier grant with false.
        granted.value = cam.request()
    }
}
