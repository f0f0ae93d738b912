/*
 * Edit block that writes false to TOUR_CHAT_PENDING, leaving the explore tour flag untouched.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerClearTourChatPendingBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.TOUR_CHAT_PENDING] = false
    }
}
