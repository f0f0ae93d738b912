/*
 * Emits the selected preset id for each preferences snapshot, substituting PRESET_ID_DEFAULT when
 * no preset has been stored, so collectors always receive a non-null id.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import chat.noko.model.PRESET_ID_DEFAULT
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PresetIdFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { preferences ->
            collector.emit(preferences[SettingsManager.SELECTED_PRESET_ID] ?: PRESET_ID_DEFAULT)
        }
    }
}
