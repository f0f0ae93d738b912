/*
 * Keeps only PERSONA-typed entries from each emitted list, in their original order; a list with
 * none still emits, as an empty list.
 */
package chat.noko.core

import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersonasFlow(private val flow: Flow<List<PersonaEntry>>): Flow<List<PersonaEntry>> {
    override suspend fun collect(collector: FlowCollector<List<PersonaEntry>>) {
        flow.collect {
            value ->
            collector.emit(value.filter { it.type == PersonaType.PERSONA })
        }
    }
}
