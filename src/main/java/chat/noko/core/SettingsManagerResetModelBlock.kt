/*
 * Resets the chosen model to Yume by writing both its id and its display name in one suspend
 * preferences transform.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences
import chat.noko.model.MODEL_ID_YUME

internal class SettingsManagerResetModelBlock : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SELECTED_MODEL_ID] = MODEL_ID_YUME
        prefs[SettingsManager.SELECTED_MODEL_NAME] = "Yume"
    }
}
