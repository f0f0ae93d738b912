package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a Preferences flow to Booleans; the mapping lives in
 * HideFromRecentsSettingCollector, one emission per upstream value.
 */
class HideFromRecentsSettingFlow(private val flow: Flow<Preferences>): Flow<Boolean> {
    /**
     * A new collector is built for every collect call, so the wrapped flow is collected once per
     * downstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            HideFromRecentsSettingCollector(collector))
    }
}
