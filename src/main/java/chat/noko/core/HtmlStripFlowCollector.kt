/*
 * Emits the CHARACTER_POLICY_HTML_STRIP value of every incoming Preferences snapshot downstream,
 * passing repeats through and any downstream exception back to upstream.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HtmlStripFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // An unset preference counts as enabled.
      downstream.emit(value[SettingsManager.CHARACTER_POLICY_HTML_STRIP] ?: true)
   }
}
