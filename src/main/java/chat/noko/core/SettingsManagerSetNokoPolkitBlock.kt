/*
 * Edit block that stores the NOKO_POLKIT flag, which NokoPolkitFlowCollector reads as true until
 * written.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetNokoPolkitBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.NOKO_POLKIT] = enabled
    }
}
