package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the selected model's input reserve (micros per million
 * tokens, 0 when unset).
 */
class ModelReserveInputFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // The zero default is applied in ModelReserveInputFlowCollector, and a fresh one wraps
        // each downstream collector.
        flow.collect(ModelReserveInputFlowCollector(collector))
    }
}
