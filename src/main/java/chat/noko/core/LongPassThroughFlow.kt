/*
 * Re-emits every Long from the wrapped flow unchanged and in order, with no mapping or filtering.
 */
package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongPassThroughFlow(private val flow: Flow<Long>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect { value -> collector.emit(value) }
    }
}
