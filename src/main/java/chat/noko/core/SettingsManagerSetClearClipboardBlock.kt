/*
 * Edit block that writes the clear-clipboard flag; the given Boolean replaces whatever was stored
 * there.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetClearClipboardBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.CLEAR_CLIPBOARD] = enabled
    }
}
