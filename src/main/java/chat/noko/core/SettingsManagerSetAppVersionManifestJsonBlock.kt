/*
 * Edit block that stores the given string unchanged under APP_VERSION_MANIFEST; nothing here
 * parses or validates it.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetAppVersionManifestJsonBlock(
    private val value: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.APP_VERSION_MANIFEST] = value
    }
}
