/*
 * Exposes the hide-from-recents setting as a Boolean flow derived from preferences snapshots, with
 * a missing key counting as false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class HideFromRecentsFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Upstream is collected only when this runs, in the caller's coroutine, so nothing is read
     * before collection starts.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.map { preferences ->
            preferences[SettingsManager.HIDE_FROM_RECENTS] ?: false
        }.collect(collector)
    }
}
