/*
 * Maps each preferences snapshot to the selected model id as a non-null String, unlike the
 * nullable character and persona id flows.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts its own upstream collection. Nothing is cached or shared between collectors.
 */
class ModelIdFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ModelIdCollector(collector))
    }
}

class ModelIdCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset model id is emitted as an empty string
        collector.emit(value[SettingsManager.SELECTED_MODEL_ID] ?: "")
    }
}
