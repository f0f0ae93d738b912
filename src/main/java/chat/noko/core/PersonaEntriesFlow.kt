/*
 * Wraps a stream of persona entry lists. Each upstream collection goes through a
 * PersonaEntriesCollector built around the downstream collector.
 */
package chat.noko.core

import chat.noko.model.PersonaEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersonaEntriesFlow(private val flow: Flow<List<PersonaEntry>>) : Flow<List<PersonaEntry>> {
    override suspend fun collect(collector: FlowCollector<List<PersonaEntry>>) {
        flow.collect(PersonaEntriesCollector(collector))
    }
}
