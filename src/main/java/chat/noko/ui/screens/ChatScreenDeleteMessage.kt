/*
 * Deletes the captured message from the observable chat list when invoked.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage

internal class ChatScreenDeleteMessage(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage
) : (() -> Unit) {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        // If the id is no longer in the list, nothing happens.
        if (idx >= 0) messages.removeAt(idx)
    }
}
