/*
 * Edit block that writes the haptics flag; once written, the true default used by
 * HapticsEnabledFlowCollector no longer applies.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetHapticsEnabledBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.HAPTICS_ENABLED] = enabled
    }
}
