package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps preferences and emits one Boolean per snapshot, computed in NokoPolkitFlowCollector.
 */
class NokoPolkitFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A fresh collector wraps each downstream collector; a missing key there reads as true.
        upstream.collect(NokoPolkitFlowCollector(collector))
    }
}
