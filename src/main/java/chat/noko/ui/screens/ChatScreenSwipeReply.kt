/*
 * Switches a message to a neighbouring alternative and persists the chat. The swipe direction is
 * added to the message's active index and passed to swipeTo. When a different message comes back,
 * it replaces the list entry, and saveCurrentChat then stores the whole list together with the
 * shared per-chat and live settings holders. The list write must come first so that the saved chat
 * includes the newly active alternative.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSwipeReply(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
    private val activeCharacter: PersonaEntry?,
    private val commonYouFallback: String?,
    private val internalThoughts: Boolean,
    private val replyLength: String,
    private val scope: CoroutineScope,
    private val isSecretChatDelegate: MutableState<Boolean>,
    private val rememberChatPersonaDelegate: State<Boolean?>,
    private val chatPersonaIdDelegate: MutableState<String?>,
    private val selectedPersonaIdDelegate: State<String?>,
    private val allEntriesDelegate: State<List<PersonaEntry?>?>,
    private val chatPresetIdDelegate: MutableState<String?>,
    private val livePresetIdDelegate: State<String?>,
    private val chatInternalThoughtsDelegate: MutableState<Boolean?>,
    private val liveInternalThoughtsDelegate: State<Boolean?>,
    private val chatReplyLengthDelegate: MutableState<String?>,
    private val liveReplyLengthDelegate: State<String?>,
    private val currentChatIdDelegate: MutableState<String?>
) : ((Int) -> Unit) {
    override fun invoke(direction: Int) {
        // An id lookup still finds the entry after earlier swipes have replaced it with new
        // instances.
        val msgIdx = messages.indexOfFirst { it.id == message.id }
        if (msgIdx < 0) return
        // Starts from the current list entry rather than the captured message, so repeated swipes
        // build on the latest active index instead of a stale one.
        val current = messages[msgIdx]
        // For example, activeIndex 2 with direction -1 asks for alternative 1, and with +1 it asks
        // for alternative 3.
        val swiped = current.swipeTo(current.activeIndex + direction)
        // swipeTo hands back the same instance when there is nothing to switch to
        if (swiped !== current) {
            messages[msgIdx] = swiped
            // The save runs only when the entry actually changed, so a swipe with nothing to
            // switch to causes no write.
            saveCurrentChat(
                activeCharacter, messages, commonYouFallback, internalThoughts, replyLength, scope,
                isSecretChatDelegate, rememberChatPersonaDelegate, chatPersonaIdDelegate,
                selectedPersonaIdDelegate, allEntriesDelegate, chatPresetIdDelegate, livePresetIdDelegate,
                chatInternalThoughtsDelegate, liveInternalThoughtsDelegate, chatReplyLengthDelegate,
                liveReplyLengthDelegate, currentChatIdDelegate
            )
        }
    }
}
