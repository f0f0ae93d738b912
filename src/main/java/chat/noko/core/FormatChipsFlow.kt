/*
 * Turns each preferences snapshot into one format-chip visibility flag.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FormatChipsFlow(private val flow: Flow<Preferences>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect {
            // An unset key falls back to true, showing chips by default.
            collector.emit(it[SettingsManager.SHOW_FORMAT_CHIPS] ?: true)
        }
    }
}
