/*
 * Edit block that writes false to TOUR_EXPLORE_PENDING, leaving the chat tour flag untouched.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerClearTourExplorePendingBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.TOUR_EXPLORE_PENDING] = false
    }
}
