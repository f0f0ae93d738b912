/*
 * Maps every preferences snapshot to the screen security flag, emitting false while the key is
 * unset.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenSecurityFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collector starts its own collection of the upstream flow.
        flow.collect { prefs ->
            collector.emit(prefs[SettingsManager.SCREEN_SECURITY] ?: false)
        }
    }
}
