package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the short first message warning to the captured value, which may be true or false.
 */
internal class ChatScreenChatScreenClosure17x1x2x3x1x2x1x1(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        SettingsManager.setWarnShortFirstMessage(value)
    }
}
