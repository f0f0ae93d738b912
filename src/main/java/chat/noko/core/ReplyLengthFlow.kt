package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the reply length ("auto", "short" or "long").
 */
class ReplyLengthFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Values are normalised in the collector, so a stored unknown string still reaches
        // collectors as "auto".
        flow.collect(ReplyLengthFlowCollector(collector))
    }
}
