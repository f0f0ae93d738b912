package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of Booleans from [source]; each value passes through
 * [OnboardingCompleteFlowCollector], which hands a Boolean on unchanged.
 */
class OnboardingCompleteFlowMapper(private val source: Flow<Boolean>) : Flow<Boolean> {
    /**
     * A new OnboardingCompleteFlowCollector wraps each collector on every collect call, so collections never
     * share mapping state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The source already holds Booleans, so the Preferences branch never runs here and each
        // value passes through as emitted.
        source.collect(OnboardingCompleteFlowCollector(collector))
    }
}
