/*
 * Edit block that stores the structure-actions flag; NokoPolkitStructureActionsFlow treats the key
 * as true until it is first written.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetNokoPolkitStructureActionsBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.NOKO_POLKIT_STRUCTURE_ACTIONS] = enabled
    }
}
