package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each stored preferences snapshot to a string, with the mapping left to
 * DbgServerChoiceFlowCollector.
 */
class DbgServerChoiceFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect starts its own upstream collection, and errors from source reach the caller.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DbgServerChoiceFlowCollector(collector))
    }
}
