package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage

/**
 * Removes only the captured message, matched by id; an absent message is a no-op.
 */
internal class ChatScreenChatScreenClosure12x1x4x1x1x3x4x1(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage
) : (() -> Unit) {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        if (idx >= 0) messages.removeAt(idx)
    }
}
