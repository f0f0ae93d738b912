package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps any upstream flow to Booleans; each upstream value yields whatever
 * StreamNotificationsSettingCollector emits.
 */
internal class StreamNotificationsSettingFlow(private val upstream: Flow<*>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      // Each collect call wraps its own collector, so concurrent collections share no mapping
      // state.
      upstream.collect(StreamNotificationsSettingCollector(collector))
   }
}
