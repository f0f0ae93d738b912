/*
 * Edit block that stores the internal-thoughts flag read back by InternalThoughtsFlow, which
 * defaults to false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetInternalThoughtsBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.INTERNAL_THOUGHTS] = enabled
    }
}
