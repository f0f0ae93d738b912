package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of Booleans whose collection is passed upstream through
 * BooleanPassThroughCollector, so nothing runs until collected.
 */
class BooleanPassThroughFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Emits exactly what upstream emits, in order; upstream exceptions and cancellation reach the
     * caller.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanPassThroughCollector(collector))
    }
}
