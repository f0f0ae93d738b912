/*
 * Turns each preferences snapshot into the clear-clipboard Boolean, reading
 * SettingsManager.CLEAR_CLIPBOARD and yielding false while the key is unset.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class ClearClipboardFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream snapshot, so the same value repeats whenever any other
        // preference changes.
        flow.map { preferences ->
            preferences[SettingsManager.CLEAR_CLIPBOARD] ?: false
        }.collect(collector)
    }
}
