package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.ui.platform.FilePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reusable image-cropping flow: the user picks an image, a crop modal is shown
 * for it, and the resulting bytes are handed to [onCropped].
 *
 * This class holds the *state machine* (pick -> crop -> callback); each instance
 * is independent of the others.
 *
 * Usage:
 *
 *   val avatarCrop = rememberAvatarCropFlow(onCropped = { bytes -> upload(bytes) })
 *   ... onClick = { avatarCrop.launchPick() } ...
 *   // somewhere near the top level of the composable:
 *   avatarCrop.Overlay()
 */
class AvatarCropFlow internal constructor(
    private val scope: CoroutineScope,
    private val picker: FilePicker,
    private val onCropped: suspend (ByteArray) -> Unit,
) {
    /**
     * Compose state, so setting it recomposes callers of Overlay; non-null means the crop modal is
     * open.
     */
    private var pendingBytes: ByteArray? by mutableStateOf(null)

    /** Opens the image picker; a picked image opens the crop modal. */
    fun launchPick() {
        scope.launch {
            // A null result, with nothing picked, leaves the state untouched, so no modal opens.
            picker.pickImage()?.let { pendingBytes = it }
        }
    }

    /**
     * Renders the crop modal if one is open. Safe to call unconditionally near
     * the root of a composable tree; renders nothing when there's no pending
     * image. Returns whether the modal was rendered.
     */
    @Composable
    fun Overlay(): Boolean {
        val bytes = pendingBytes ?: return false
        ImageCropOverlay(
            imageBytes = bytes,
            onCancel = { pendingBytes = null },
            onConfirm = { result ->
                scope.launch {
                    // The modal stays shown until onCropped returns. The finally clears it even if
                    // the callback throws or the scope is cancelled.
                    try {
                        onCropped(result)
                    } finally {
                        pendingBytes = null
                    }
                }
            },
        )
        return true
    }
}
