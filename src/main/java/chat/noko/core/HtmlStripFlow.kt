/*
 * Maps each Preferences snapshot from upstream to the CHARACTER_POLICY_HTML_STRIP flag through
 * HtmlStripFlowCollector.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HtmlStripFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      // Suspends until upstream completes.
      upstream.collect(HtmlStripFlowCollector(collector))
   }
}
