/*
 * Reads CHARACTER_POLICY_FORMAT_NAME from each received Preferences snapshot and emits it
 * downstream, one value per snapshot, without dropping repeats.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FormatNameFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // An unset preference counts as enabled.
      downstream.emit(value[SettingsManager.CHARACTER_POLICY_FORMAT_NAME] ?: true)
   }
}
