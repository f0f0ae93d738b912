/*
 * Maps each Preferences snapshot from upstream to the CHARACTER_POLICY_FORMAT_NAME flag, giving
 * one Boolean per snapshot.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FormatNameFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      // Suspends until upstream completes.
      upstream.collect(FormatNameFlowCollector(collector))
   }
}
