/*
 * Forwards each value inside its own emit, so downstream suspension and exceptions reach the
 * upstream emitter directly.
 */
package chat.noko.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each Boolean on unchanged.
 */
internal class BooleanPassThroughCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        downstream.emit(value)
    }
}
