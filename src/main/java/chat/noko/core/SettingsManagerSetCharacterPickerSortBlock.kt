/*
 * Edit block that stores the character picker sort string unchecked, so any value is accepted.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetCharacterPickerSortBlock(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.CHARACTER_PICKER_SORT] = value
    }
}
