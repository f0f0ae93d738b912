/*
 * Captures one SendLongPressAction and, when invoked as a suspend function with any coroutine
 * scope, stores it through SettingsManager.setSendLongPressAction.
 */
package chat.noko.ui.screens

import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager

import kotlinx.coroutines.CoroutineScope

// Persists the chosen send long-press action.
internal class ChatScreenSaveSendLongPressAction(
    private val action: SendLongPressAction,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setSendLongPressAction(action)
    }
}
