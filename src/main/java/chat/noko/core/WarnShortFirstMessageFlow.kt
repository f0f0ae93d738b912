/*
 * Emits, for each preferences snapshot, whether to warn about a short first message; an absent key
 * yields true, so the warning stays on until it is stored otherwise.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WarnShortFirstMessageFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { value ->
            collector.emit(value[SettingsManager.WARN_SHORT_FIRST_MESSAGE] ?: true)
        }
    }
}
