package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a preferences snapshot to the hide-from-recents flag; unset reads as false.
 */
internal class HideFromRecentsSettingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits once per snapshot, so unchanged values repeat downstream; nothing here removes
        // duplicates.
        downstream.emit(value[SettingsManager.HIDE_FROM_RECENTS] ?: false)
    }
}
