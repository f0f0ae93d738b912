/*
 * Turns each preferences snapshot into one avatar-visibility flag.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvatarsFlow(private val flow: Flow<Preferences>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect {
            // An unset key falls back to true, so avatars show by default.
            collector.emit(it[SettingsManager.SHOW_AVATARS] ?: true)
        }
    }
}
