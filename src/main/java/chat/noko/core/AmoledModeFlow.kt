/*
 * Turns a Preferences flow into a Boolean flow by collecting it through AmoledModeFlowCollector
 * each time this flow is collected.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AmoledModeFlow(
    val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AmoledModeFlowCollector(collector))
    }
}
