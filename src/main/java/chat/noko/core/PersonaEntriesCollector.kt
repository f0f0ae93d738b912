package chat.noko.core

import chat.noko.model.PersonaEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each list of entries on unchanged.
 */
class PersonaEntriesCollector(private val downstream: FlowCollector<List<PersonaEntry>>) :
    FlowCollector<List<PersonaEntry>> {
    override suspend fun emit(value: List<PersonaEntry>) {
        // The same list instance goes downstream; no copy, filter or sort happens here.
        downstream.emit(value)
    }
}
