/*
 * Edit block that stores the trim-emojis flag, which readers take as true while it is absent.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetNokoPolkitTrimEmojisBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.NOKO_POLKIT_TRIM_EMOJIS] = enabled
    }
}
