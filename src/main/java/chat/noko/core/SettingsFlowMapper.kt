package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of Booleans mapped from [source]; each value is transformed by
 * [SettingsFlowCollector] before it reaches the downstream collector.
 */
class SettingsFlowMapper(private val source: Flow<Boolean>) : Flow<Boolean> {
    /**
     * A new SettingsFlowCollector wraps each collector on every collect call, so collections never
     * share mapping state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SettingsFlowCollector(collector))
    }
}
