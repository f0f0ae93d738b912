/*
 * Edit block that writes the screen security flag, replacing any previously stored Boolean under
 * SCREEN_SECURITY.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetScreenSecurityBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SCREEN_SECURITY] = enabled
    }
}
