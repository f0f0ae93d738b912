/*
 * Maps each preferences snapshot to the haptics flag and passes it downstream; an unset key reads
 * as true, so haptics default on.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HapticsEnabledFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val hapticsEnabled = value[SettingsManager.HAPTICS_ENABLED] ?: true
        downstream.emit(hapticsEnabled)
    }
}
