/*
 * Regenerates a reply in place when invoked. It finds the message by id, writes the result of
 * addRegeneration back into that slot, and then hands the whole chat context to startStreaming
 * with the found position as replaceIndex. Most of the class is wiring: it holds everything
 * startStreaming needs and forwards it unchanged. The regeneration record must be written before
 * streaming starts, because the same message list is passed on.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.StreamNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plain values such as activePreset, replyLength and isVisible are fixed when the object is built.
 * The State and MutableState holders are handed on as objects, so startStreaming sees whatever
 * they hold when it reads them, not what they held at construction.
 */
internal class ChatScreenRegenerateReply(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
    private val activeCharacter: PersonaEntry?,
    private val scope: CoroutineScope,
    private val modelIdDelegate: State<String?>,
    private val apiKeyDelegate: State<String?>,
    private val isGeneratingDelegate: MutableState<Boolean>,
    private val activePreset: PromptPreset,
    private val activePersona: PersonaEntry?,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val haptics: NokoHaptics,
    private val turnTooBigHint: String?,
    private val sessionExpiredMsg: String?,
    private val swipeRetryHint: String?,
    private val isVisible: Boolean,
    private val aiFallbackName: String?,
    private val notificationTitleTemplates: List<String>,
    private val streamNotifier: StreamNotifier?,
    private val replyLength: String,
    private val internalThoughts: Boolean,
    private val preflightHintDelegate: MutableState<String?>,
    private val cap402LatchedDelegate: MutableState<Boolean>,
    private val streamJobDelegate: MutableState<Job?>,
    private val commonYouFallback: String?,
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
    private val currentChatIdDelegate: MutableState<String?>,
    private val streamNotificationsDelegate: State<Boolean?>
) : (() -> Unit) {
    override fun invoke() {
        // The message is matched by id, so the entry is found even if the list slot now holds a
        // changed copy of the captured message.
        val idx = messages.indexOfFirst { it.id == message.id }
        // Returns without streaming when the message is gone from the list, for example after a
        // delete or a rewind.
        if (idx < 0) return
        // The result is assigned back through the SnapshotStateList so that Compose observes the
        // change. It happens before startStreaming so that msgs already carries the updated
        // message at idx.
        messages[idx] = messages[idx].addRegeneration()
        // Each chatX and liveX pair hands over both a writable per-chat value and a read-only live
        // setting. replaceIndex carries the same idx that was just updated, which marks the slot
        // as one to refill rather than appending a new message.
        startStreaming(
            msgs = messages,
            activeCharacter = activeCharacter,
            scope = scope,
            modelId = modelIdDelegate,
            apiKey = apiKeyDelegate,
            isGenerating = isGeneratingDelegate,
            activePreset = activePreset,
            activePersona = activePersona,
            nokoPolkitTrimEmojis = nokoPolkitTrimEmojis,
            nokoPolkitStructureActions = nokoPolkitStructureActions,
            haptics = haptics,
            turnTooBigHint = turnTooBigHint,
            sessionExpiredMsg = sessionExpiredMsg,
            swipeRetryHint = swipeRetryHint,
            isVisible = isVisible,
            aiFallbackName = aiFallbackName,
            notificationTitleTemplates = notificationTitleTemplates,
            streamNotifier = streamNotifier,
            replyLength = replyLength,
            internalThoughts = internalThoughts,
            preflightHintDelegate = preflightHintDelegate,
            cap402LatchedDelegate = cap402LatchedDelegate,
            streamJobDelegate = streamJobDelegate,
            commonYouFallback = commonYouFallback,
            isSecretChatDelegate = isSecretChatDelegate,
            rememberChatPersonaDelegate = rememberChatPersonaDelegate,
            chatPersonaIdDelegate = chatPersonaIdDelegate,
            selectedPersonaIdDelegate = selectedPersonaIdDelegate,
            allEntriesDelegate = allEntriesDelegate,
            chatPresetIdDelegate = chatPresetIdDelegate,
            livePresetIdDelegate = livePresetIdDelegate,
            chatInternalThoughtsDelegate = chatInternalThoughtsDelegate,
            liveInternalThoughtsDelegate = liveInternalThoughtsDelegate,
            chatReplyLengthDelegate = chatReplyLengthDelegate,
            liveReplyLengthDelegate = liveReplyLengthDelegate,
            currentChatIdDelegate = currentChatIdDelegate,
            streamNotificationsDelegate = streamNotificationsDelegate,
            replaceIndex = idx
        )
    }
}
