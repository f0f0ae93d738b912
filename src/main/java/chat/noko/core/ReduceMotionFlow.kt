/*
 * Exposes the reduce-motion setting as a Boolean flow; a new ReduceMotionFlowCollector does the
 * mapping on each collect call.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReduceMotionFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReduceMotionFlowCollector(collector))
    }
}
