/*
 * Edit block for the selected persona id: null removes the key, otherwise the given id overwrites
 * the stored one.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetSelectedPersonaIdBlock(
    private val id: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (id == null) prefs.remove(SettingsManager.SELECTED_PERSONA_ID)
        else prefs[SettingsManager.SELECTED_PERSONA_ID] = id
    }
}
