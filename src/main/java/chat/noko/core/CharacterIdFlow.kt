/*
 * Turns a stream of stored preferences into a stream of the selected character id. Each collect
 * wraps the downstream collector in a CharacterIdCollector, which emits one id per snapshot.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CharacterIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(CharacterIdCollector(collector))
    }
}

class CharacterIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while the key is unset, and emits every snapshot, even when the id has not
        // changed.
        collector.emit(value[SettingsManager.SELECTED_CHARACTER_ID])
    }
}
