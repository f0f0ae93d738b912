/*
 * Exposes a preferences stream as a Boolean flow by collecting the upstream through the collector
 * that `trimEmojisCollector` builds.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrimEmojisSettingFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(trimEmojisCollector(collector))
    }
}
