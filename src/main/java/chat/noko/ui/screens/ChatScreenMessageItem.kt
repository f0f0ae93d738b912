/*
 * Renders one row of a lazy chat message list as a MessageBubble and decides which actions that
 * row offers: regenerate, edit, rewind, delete or swipe. The class is a composable function
 * object. It is built once with the screen's settings and state holders, and the lazy list then
 * invokes it with each row's index. Each invocation looks up the message, works out whether it is
 * the last one, checks the generating flag and quota, and builds each permitted callback by
 * handing the shared holders to a ChatScreen helper. Each callback is wrapped in remember, so it
 * keeps its identity across recompositions until one of its keys changes.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.components.MessageBubble
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.StreamNotifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Item body of the messages list: one MessageBubble per message, with its action callbacks.
class ChatScreenMessageItem(
    private val items: List<ChatMessage>,
    private val lastMsg: ChatMessage?,
    private val activePersona: PersonaEntry?,
    private val activeCharacter: PersonaEntry?,
    private val quotaExceeded: Boolean,
    private val modelId: State<String?>,
    private val apiKey: State<String?>,
    private val scope: CoroutineScope,
    private val activePreset: PromptPreset,
    private val replyLength: String,
    private val internalThoughts: Boolean,
    private val haptics: NokoHaptics,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val turnTooBigHint: String,
    private val sessionExpiredMsg: String,
    private val swipeRetryHint: String,
    private val commonYouFallback: String,
    private val rememberChatPersona: State<Boolean?>,
    private val selectedPersonaId: State<String?>,
    private val allEntries: State<List<PersonaEntry?>?>,
    private val livePresetId: State<String?>,
    private val liveInternalThoughts: State<Boolean?>,
    private val liveReplyLength: State<String?>,
    private val isVisible: Boolean,
    private val streamNotifications: State<Boolean?>,
    private val aiFallbackName: String,
    private val notificationTitleTemplates: List<String>,
    private val streamNotifier: StreamNotifier,
    private val isGenerating: MutableState<Boolean>,
    private val showAvatars: State<Boolean>,
    private val showNames: State<Boolean>,
    private val reduceMotion: State<Boolean>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val preflightHint: MutableState<String?>,
    private val cap402Latched: MutableState<Boolean>,
    private val streamJob: MutableState<Job?>,
    private val isSecretChat: MutableState<Boolean>,
    private val chatPersonaId: MutableState<String?>,
    private val chatPresetId: MutableState<String?>,
    private val chatInternalThoughts: MutableState<Boolean?>,
    private val chatReplyLength: MutableState<String?>,
    private val currentChatId: MutableState<String?>,
    private val editingMessageIdx: MutableState<Int?>,
    private val editingText: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    // Called by the lazy list once per visible row; the index must be within items, since
    // items[index] throws otherwise.
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Compares ids rather than instances, so a copied version of the last message still counts
        // as last. When lastMsg is null, the safe call yields null, and no message with a non-null
        // id is treated as last.
        val isLast = msg.id == lastMsg?.id
            // The empty assistant placeholder is skipped while generating, unless it already
            // carries reasoning content.
            val hasReasoning = !msg.reasoning.isNullOrEmpty()
            // Returning here emits nothing for the row. Example: while generating, a last
            // assistant message with content "  " and null reasoning is hidden. Once its first
            // non-blank text arrives, the row shows and streamingThis becomes true.
            if (isGenerating.value && isLast && msg.role == ChatMessage.Role.ASSISTANT &&
                msg.content.isBlank() && !hasReasoning
            ) return@invoke
            // Streaming this exact bubble: still generating, the last message, assistant, non-blank.
            val streamingThis = isGenerating.value && isLast && msg.role == ChatMessage.Role.ASSISTANT &&
                msg.content.isNotBlank()
            // Regenerate: only on the model's non-greeting replies, and not once the quota is exceeded.
            val onRegenerate: (() -> Unit)? = if (msg.role == ChatMessage.Role.ASSISTANT && !msg.isGreeting && !quotaExceeded) {
                // The keys include the State holders themselves, not their values, so a change
                // inside modelId or apiKey does not rebuild the callback by itself. The
                // MutableState holders and the messages list are not keys; the same holder objects
                // from this instance are passed in.
                remember(msg, modelId, apiKey, activeCharacter, scope, activePreset, activePersona, replyLength, internalThoughts, haptics, nokoPolkitTrimEmojis, nokoPolkitStructureActions, turnTooBigHint, sessionExpiredMsg, swipeRetryHint, commonYouFallback, rememberChatPersona, selectedPersonaId, allEntries, livePresetId, liveInternalThoughts, liveReplyLength, isVisible, streamNotifications, aiFallbackName, notificationTitleTemplates, streamNotifier) {
                    // Receives the message list, the target message and the mutable holders for
                    // generation, streaming job, preflight hint, latch and per-chat overrides, so
                    // the regenerate action works on the same state this row and the screen read.
                    ChatScreenRegenerateReply(
                        messages,
                        msg,
                        activeCharacter,
                        scope,
                        modelId,
                        apiKey,
                        isGenerating,
                        activePreset,
                        activePersona,
                        nokoPolkitTrimEmojis,
                        nokoPolkitStructureActions,
                        haptics,
                        turnTooBigHint,
                        sessionExpiredMsg,
                        swipeRetryHint,
                        isVisible,
                        aiFallbackName,
                        notificationTitleTemplates,
                        streamNotifier,
                        replyLength,
                        internalThoughts,
                        preflightHint,
                        cap402Latched,
                        streamJob,
                        commonYouFallback,
                        isSecretChat,
                        rememberChatPersona,
                        chatPersonaId,
                        selectedPersonaId,
                        allEntries,
                        chatPresetId,
                        livePresetId,
                        chatInternalThoughts,
                        liveInternalThoughts,
                        chatReplyLength,
                        liveReplyLength,
                        currentChatId,
                        streamNotifications,
                    )
                }
            } else null
            // Edit: any non-greeting bubble.
            // Keyed only on the message, since the edit closure otherwise holds only the
            // messages list and editing state holders, whose current values are read when it runs.
            val onEdit: (() -> Unit)? = if (!msg.isGreeting) {
                remember(msg) {
                    ChatScreenEditMessage(messages, msg, editingMessageIdx, editingText)
                }
            } else null
            // Rewind (delete everything after it): every non-greeting bubble that isn't the last message.
            val onRewind: (() -> Unit)? = if (!msg.isGreeting && !isLast) {
                // Rewind and delete split on isLast. With three non-greeting messages, the first
                // two get onRewind and only the third gets onDelete; no row gets both.
                remember(msg) {
                    ChatScreenRewindToMessage(messages, msg)
                }
            } else null
            // Delete: only on the last non-greeting message.
            val onDelete: (() -> Unit)? = if (!msg.isGreeting && isLast) {
                remember(msg) {
                    ChatScreenDeleteMessage(messages, msg)
                }
            } else null
            // Swipe: only a model reply with ≥2 candidates, never while generating; the quota
            // check doesn't apply to the greeting.
            val onSwipe: ((Int) -> Unit)? = if (msg.role == ChatMessage.Role.ASSISTANT && msg.swipeCount > 1 && !isGenerating.value && (msg.isGreeting || !quotaExceeded)) {
                // isGenerating is not a key because the condition above re-reads it on each
                // composition and drops the callback while generating. Example: a greeting with
                // swipeCount 3 keeps onSwipe even when quotaExceeded is true, while any reply with
                // swipeCount 1 never gets it.
                remember(msg, activeCharacter, commonYouFallback, rememberChatPersona, selectedPersonaId,
                    allEntries, livePresetId, liveInternalThoughts, liveReplyLength, internalThoughts, replyLength, scope) {
                    // Unlike regenerate, the swipe helper is given no model id, API key,
                    // generating flag or notifier. It gets the chat's override holders paired with
                    // the live settings holders, plus scope and the current chat id.
                    ChatScreenSwipeReply(messages, msg, activeCharacter, commonYouFallback,
                        internalThoughts, replyLength, scope,
                        isSecretChat,
                        rememberChatPersona,
                        chatPersonaId, selectedPersonaId,
                        allEntries,
                        chatPresetId, livePresetId,
                        chatInternalThoughts,
                        liveInternalThoughts,
                        chatReplyLength, liveReplyLength,
                        currentChatId)
                }
            } else null
            // Actions that are not offered arrive as null. Both streamingThis and
            // isGenerating.value are passed, so the bubble can tell the streaming row apart from
            // every other row during generation. Reading the .value of showAvatars, showNames,
            // reduceMotion and isGenerating here makes this row recompose when any of them
            // changes.
            MessageBubble(
                msg,
                activePersona,
                activeCharacter,
                showAvatars.value,
                showNames.value,
                reduceMotion.value,
                streamingThis,
                isGenerating.value,
                onRegenerate,
                onEdit,
                onRewind,
                onDelete,
                onSwipe,
            )
    }
}
