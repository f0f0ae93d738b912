/*
 * Turns a stream of stored preferences into a stream of the selected persona id. Each collect
 * passes through a PersonaIdCollector that reads one key per snapshot.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersonaIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PersonaIdCollector(collector))
    }
}

class PersonaIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no persona is stored, and emits every snapshot even if the id is
        // unchanged.
        collector.emit(value[SettingsManager.SELECTED_PERSONA_ID])
    }
}
