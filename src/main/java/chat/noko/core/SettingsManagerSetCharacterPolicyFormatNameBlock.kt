/*
 * Edit block that sets the CHARACTER_POLICY_FORMAT_NAME flag to the given Boolean, replacing any
 * earlier value.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetCharacterPolicyFormatNameBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) { prefs[SettingsManager.CHARACTER_POLICY_FORMAT_NAME] = enabled }
}
