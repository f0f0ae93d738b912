/*
 * Edit block that stores the given account username as-is, with no trimming or emptiness check.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetAccountUsernameBlock(
    private val name: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.ACCOUNT_USERNAME] = name
    }
}
