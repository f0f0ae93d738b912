package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores "default" as the selected preset id during secure init.
 */
internal class SettingsManagerResetPresetIdBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SELECTED_PRESET_ID] = "default"
    }
}
