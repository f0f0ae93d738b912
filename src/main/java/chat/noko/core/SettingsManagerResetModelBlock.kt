package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Model id and display name are written together so they always match.
 */
internal class SettingsManagerResetModelBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SELECTED_MODEL_ID] = "yume"
        prefs[SettingsManager.SELECTED_MODEL_NAME] = "Yume"
    }
}
