/*
 * Edit block that writes the incognito keyboard flag, overwriting any previously stored Boolean.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetIncognitoKeyboardBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.INCOGNITO_KEYBOARD] = enabled
    }
}
