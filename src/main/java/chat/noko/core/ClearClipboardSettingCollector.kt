package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a preferences snapshot to the clear-clipboard flag; unset reads as false.
 */
internal class ClearClipboardSettingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Emits on every snapshot, even when the flag is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsManager.CLEAR_CLIPBOARD] ?: false)
    }
}
