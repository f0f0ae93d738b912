/*
 * Reads the NOKO_POLKIT flag from each preferences snapshot and forwards it downstream; a missing
 * key counts as true.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NokoPolkitFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val nokoPolkit = value[SettingsManager.NOKO_POLKIT] ?: true
        downstream.emit(nokoPolkit)
    }
}
