/*
 * Edit block that writes the AMOLED mode flag, overwriting whatever value was stored before.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetAmoledModeBlock(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.AMOLED_MODE] = enabled
    }
}
