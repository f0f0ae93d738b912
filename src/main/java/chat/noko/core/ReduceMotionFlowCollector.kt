/*
 * Reads REDUCE_MOTION from each preferences snapshot and forwards it downstream, treating a
 * missing key as false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReduceMotionFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val reduceMotion = value[SettingsManager.REDUCE_MOTION] ?: false
        downstream.emit(reduceMotion)
    }
}
