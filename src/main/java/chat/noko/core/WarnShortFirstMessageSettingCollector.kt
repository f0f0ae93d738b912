package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a preferences snapshot to the short-first-message warning flag; unset reads as true.
 */
internal class WarnShortFirstMessageSettingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits true until a false value is stored, so the warning stays on by default.
        downstream.emit(value[SettingsManager.WARN_SHORT_FIRST_MESSAGE] ?: true)
    }
}
