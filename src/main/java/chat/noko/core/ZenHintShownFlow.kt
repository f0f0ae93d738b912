/*
 * Maps each upstream Preferences snapshot to the ZEN_HINT_SHOWN flag via
 * ZenHintShownFlowCollector, which treats a missing key as false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZenHintShownFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(ZenHintShownFlowCollector(collector))
   }
}
