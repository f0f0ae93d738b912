package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps any upstream flow to Booleans; each upstream value yields whatever
 * SettingsFlowMap15Collector emits.
 */
internal class SettingsFlowMap15(private val upstream: Flow<*>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(SettingsFlowMap15Collector(collector))
   }
}
