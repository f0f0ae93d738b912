/*
 * Turns each preferences snapshot from the source into a picker sort key and emits one key per
 * snapshot, so the sort follows stored changes; an absent key reads as recent chat.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import chat.noko.model.PICKER_SORT_MOST_USED
import chat.noko.model.PICKER_SORT_RECENTLY_ADDED
import chat.noko.model.PICKER_SORT_RECENT_CHAT
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CharacterPickerSortFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each call to collect starts its own collection of the source flow.
        source.collect { value ->
            val raw = value[SettingsManager.CHARACTER_PICKER_SORT] ?: PICKER_SORT_RECENT_CHAT
            // Unknown stored values fall back to the default sort
            collector.emit(if (raw != PICKER_SORT_MOST_USED && raw != PICKER_SORT_RECENTLY_ADDED) PICKER_SORT_RECENT_CHAT else raw)
        }
    }
}
