/*
 * Puts a message into edit mode by writing its list position and its text into two shared mutable
 * states.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage

internal class ChatScreenEditMessage(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
    private val editingMessageIdxDelegate: MutableState<Int?>,
    private val editingTextDelegate: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        // A message that is no longer in the list leaves both states untouched.
        if (idx >= 0) {
            editingMessageIdxDelegate.value = idx
            // The text comes from the captured message, not from the list entry at idx.
            editingTextDelegate.value = message.content
        }
    }
}
