/*
 * Maps each emitted value, cast to Preferences, to the AMOLED mode flag and forwards it
 * downstream; an unset key reads as false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AmoledModeFlowCollector<T>(
    val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val enabled = preferences[SettingsManager.AMOLED_MODE] ?: false
        collector.emit(enabled)
    }
}
