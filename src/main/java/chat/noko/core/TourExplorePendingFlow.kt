package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits whether the explore tour is pending; false when the setting is unset.
 */
class TourExplorePendingFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Emits once per Preferences snapshot, so repeated values are not filtered out.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { prefs ->
            collector.emit(prefs[SettingsManager.TOUR_EXPLORE_PENDING] ?: false)
        }
    }
}
