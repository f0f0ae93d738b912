package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one sort key per preferences snapshot, always one of three known values.
 */
class CharacterPickerSortFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Only "most_used" and "recently_added" pass through; a missing or any other stored value
        // becomes "recent_chat".
        source.collect { value ->
            val raw = value[SettingsManager.CHARACTER_PICKER_SORT] ?: "recent_chat"
            // Unknown stored values fall back to the default sort
            collector.emit(if (raw != "most_used" && raw != "recently_added") "recent_chat" else raw)
        }
    }
}
