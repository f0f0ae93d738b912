package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import chat.noko.ui.platform.rememberFilePicker

/**
 * Remembers an [AvatarCropFlow] wired to [rememberFilePicker] and a
 * composition-bound coroutine scope. [onCropped] runs whenever a cropped
 * image's bytes are ready; the latest [onCropped] is always the one called.
 */
@Composable
fun rememberAvatarCropFlow(onCropped: suspend (ByteArray) -> Unit): AvatarCropFlow {
    // Coroutines launched in this scope are cancelled when this call leaves composition.
    val scope = rememberCoroutineScope()
    val picker = rememberFilePicker()
    // Read through state, so the remembered flow always calls the newest lambda without being
    // rebuilt, which would drop a pending image.
    val currentOnCropped by rememberUpdatedState(onCropped)
    // Keyed only on scope and picker, so a new onCropped never recreates the flow.
    return remember(scope, picker) {
        // it is the cropped image's bytes. currentOnCropped is read when the crop finishes, not
        // when the flow is built.
        AvatarCropFlow(scope, picker) { currentOnCropped(it) }
    }
}
