package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the onboarding-complete flag per snapshot; an absent key emits false, never null.
 */
class OnboardingCompleteFlow(private val flow: Flow<Preferences>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each Preferences value is handed to OnboardingCompleteFlowCollector, which decides what Boolean
        // reaches the collector.
        flow.collect(OnboardingCompleteFlowCollector(collector))
    }
}
