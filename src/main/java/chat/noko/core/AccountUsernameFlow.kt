/*
 * Turns a Preferences flow into a String flow by collecting it through
 * AccountUsernameFlowCollector; the upstream runs only when this flow is collected.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountUsernameFlow(
    val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AccountUsernameFlowCollector(collector))
    }
}
