/*
 * Maps each preferences snapshot to the structure-actions flag, true when never written, emitting
 * one Boolean per snapshot without dropping repeated values.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NokoPolkitStructureActionsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { preferences ->
            val nokoPolkitActions = preferences[SettingsManager.NOKO_POLKIT_STRUCTURE_ACTIONS] ?: true
            collector.emit(nokoPolkitActions)
        }
    }
}
