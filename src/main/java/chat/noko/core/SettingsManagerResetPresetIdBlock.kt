/*
 * Resets the selected preset id to the default preset, as a suspend transform applied to mutable
 * preferences.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences
import chat.noko.model.PRESET_ID_DEFAULT

internal class SettingsManagerResetPresetIdBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SELECTED_PRESET_ID] = PRESET_ID_DEFAULT
    }
}
