/*
 * Captures one boolean and, when invoked with any coroutine scope, stores it through
 * SettingsManager.setRememberChatPersona.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

import kotlinx.coroutines.CoroutineScope

// Persists the "remember chat persona" setting.
internal class ChatScreenSaveRememberChatPersona(
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setRememberChatPersona(enabled)
    }
}
