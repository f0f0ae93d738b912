/*
 * Edit block that clears both the explore and chat tour pending flags in one pass, writing false
 * rather than removing the keys.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerClearAllToursPendingBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.TOUR_EXPLORE_PENDING] = false
        prefs[SettingsManager.TOUR_CHAT_PENDING] = false
    }
}
