package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a preferences snapshot to the stored debug server choice name ("" when unset).
 */
internal class DbgServerChoiceFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    /**
     * Emits for every snapshot, including ones where only other keys changed.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsManager.DBG_SERVER_CHOICE] ?: "")
    }
}
