/*
 * Maps preferences snapshots to the incognito-keyboard flag from
 * SettingsManager.INCOGNITO_KEYBOARD, yielding false until that key has been stored.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class IncognitoKeyboardFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh upstream collection, and completion or errors upstream end
        // this flow too.
        flow.map { preferences ->
            preferences[SettingsManager.INCOGNITO_KEYBOARD] ?: false
        }.collect(collector)
    }
}
