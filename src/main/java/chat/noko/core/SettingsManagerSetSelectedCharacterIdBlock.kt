/*
 * Edit block for the selected character id: a null id removes the key entirely, while any string,
 * even an empty one, is stored as given.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetSelectedCharacterIdBlock(
    private val id: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (id == null) prefs.remove(SettingsManager.SELECTED_CHARACTER_ID)
        else prefs[SettingsManager.SELECTED_CHARACTER_ID] = id
    }
}
