package chat.noko.ui.screens

import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager

import kotlinx.coroutines.CoroutineScope

// Persists the chosen send long-press action.
internal class ChatScreenChatScreenClosure17x1x3x1x4x1x2x1x1(
    private val action: SendLongPressAction,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the action is written through SettingsManager unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setSendLongPressAction(action)
    }
}
