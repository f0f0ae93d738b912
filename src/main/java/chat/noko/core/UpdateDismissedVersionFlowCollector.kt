/*
 * Reads `UPDATE_DISMISSED_VERSION` from each preferences snapshot it receives and sends the value
 * downstream, so every upstream snapshot produces exactly one string.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateDismissedVersionFlowCollector<T>(
    val collector: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset key reads as the empty string, so downstream always gets a value.
        val version = preferences[SettingsManager.UPDATE_DISMISSED_VERSION] ?: ""
        collector.emit(version)
    }
}
