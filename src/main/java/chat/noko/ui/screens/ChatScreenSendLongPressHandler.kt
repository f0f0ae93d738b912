/*
 * Turns a long press on the send control into the action chosen in the settings: toggling zen
 * mode, or calling startNewChat with the screen's shared state holders and a secret flag. The
 * chosen action is read from State each time a press completes, so a settings change takes effect
 * without a new handler. quotaExceeded is fixed when the handler is built, so re-arming after it
 * changes needs a new handler instance.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import chat.noko.core.SendLongPressAction
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

import kotlin.time.Clock

import kotlinx.coroutines.Job

/**
 * Waits for a long press on each gesture and runs the configured long-press action
 * based on the current settings and state of the chat screen.
 */
internal class ChatScreenSendLongPressHandler(
    private val quotaExceeded: Boolean,
    private val haptics: NokoHaptics,
    private val onToggleZenMode: () -> Unit,
    private val sendLongPressAction: State<SendLongPressAction>,
    private val activeCharacter: PersonaEntry,
    private val messages: SnapshotStateList<ChatMessage>,
    private val streamJob: MutableState<Job?>,
    private val currentChatId: MutableState<String?>,
    private val livePresetId: State<String?>,
    private val chatPresetId: MutableState<String?>,
    private val liveInternalThoughts: State<Boolean?>,
    private val chatInternalThoughts: MutableState<Boolean?>,
    private val liveReplyLength: State<String?>,
    private val chatReplyLength: MutableState<String?>,
    private val chatPersonaId: MutableState<String?>,
    private val shortFirstWarnShownInChat: MutableState<Boolean>,
    private val isSecretChat: MutableState<Boolean>,
    private val activePersona: PersonaEntry?,
    private val sendBlockUntilMs: MutableState<Long>
) : PointerInputEventHandler {

    /**
     * When quotaExceeded is true this returns before any gesture loop starts, so no press is ever
     * watched.
     */
    override suspend fun PointerInputScope.invoke() {
        // Don't arm long-press actions while the user is quota-locked.
        if (quotaExceeded) return@invoke
        // A return@awaitEachGesture ends only the current gesture, and the loop then waits for the
        // next first down.
        awaitEachGesture {
            // requireUnconsumed = false lets a press arm even if another pointer handler has
            // already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Null means the pointer lifted or the gesture was cancelled before the long-press
            // timeout, so a short tap exits here.
            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            // This check comes before haptics, so NOTHING gives no vibration and leaves
            // sendBlockUntilMs unchanged.
            if (sendLongPressAction.value == SendLongPressAction.NOTHING) return@awaitEachGesture
            haptics.longPress()
            // The when is exhaustive over the enum, so a new SendLongPressAction constant must get
            // a branch here.
            when (sendLongPressAction.value) {
                SendLongPressAction.ZEN -> onToggleZenMode()
                SendLongPressAction.NEW_CHAT -> startNewChat(
                    activeCharacter, messages, streamJob, currentChatId,
                    livePresetId, chatPresetId,
                    liveInternalThoughts, chatInternalThoughts,
                    liveReplyLength, chatReplyLength, chatPersonaId,
                    shortFirstWarnShownInChat, isSecretChat, activePersona,
                    secret = false,
                )
                // Same arguments as NEW_CHAT except secret = true.
                SendLongPressAction.NEW_SECRET_CHAT -> startNewChat(
                    activeCharacter, messages, streamJob, currentChatId,
                    livePresetId, chatPresetId,
                    liveInternalThoughts, chatInternalThoughts,
                    liveReplyLength, chatReplyLength, chatPersonaId,
                    shortFirstWarnShownInChat, isSecretChat, activePersona,
                    secret = true,
                )
                // Unreachable after the earlier return, but it keeps the when exhaustive.
                SendLongPressAction.NOTHING -> Unit
            }
            // Block sending for 500 ms after the long-press action.
            sendBlockUntilMs.value = Clock.System.now().toEpochMilliseconds() + 500
        }
    }
}
