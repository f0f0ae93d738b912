package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.AvatarStorage

// Stores the cropped image bytes under the draft id and records the resulting file name.
internal class PersonaEditScreenSaveCroppedAvatar(
    private val draftId: String,
    private val avatarFileName: MutableState<String?>,
) : suspend (ByteArray) -> Unit {
    /**
     * Assigned only after saveBytes returns. If it throws, the previous file name stays.
     */
    override suspend fun invoke(bytes: ByteArray) {
        // Whatever name saveBytes returns replaces the previous one, so the state always points at
        // the most recent crop of this draft.
        avatarFileName.value = AvatarStorage.saveBytes(bytes, draftId)
    }
}
