/*
 * Edit block that stores the remember-chat-persona flag, replacing any Boolean previously saved
 * under that key.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetRememberChatPersonaBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.REMEMBER_CHAT_PERSONA] = enabled
    }
}
