/*
 * Rewinds the chat to a message by dropping every message after it and keeping the message itself.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage

internal class ChatScreenRewindToMessage(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage
) : (() -> Unit) {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        if (idx >= 0) {
            // Removes from the end, so earlier indices never shift. With idx 2 in a list of 5,
            // items 4 and then 3 are removed.
            while (messages.size > idx + 1) messages.removeAt(messages.lastIndex)
        }
    }
}
