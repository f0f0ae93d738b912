/*
 * Edit block that writes the hide-from-recents flag, which readers otherwise treat as false when
 * unset.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetHideFromRecentsBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.HIDE_FROM_RECENTS] = enabled
    }
}
