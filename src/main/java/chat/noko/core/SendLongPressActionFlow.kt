/*
 * Maps every preferences snapshot to a SendLongPressAction, defaulting to ZEN.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SendLongPressActionFlow(private val flow: Flow<Preferences>) : Flow<SendLongPressAction> {
    override suspend fun collect(collector: FlowCollector<SendLongPressAction>) {
        flow.collect { prefs ->
            collector.emit(runCatching {
                val stored = prefs[SettingsManager.SEND_LONG_PRESS_ACTION] ?: SendLongPressAction.ZEN.name
                // valueOf throws for a stored string matching no constant name exactly;
                // runCatching turns that into ZEN rather than failing collection.
                SendLongPressAction.valueOf(stored)
            }.getOrDefault(SendLongPressAction.ZEN))
        }
    }
}
