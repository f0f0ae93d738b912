package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a preferences snapshot to the stream-notifications flag; unset reads as false.
 */
internal class StreamNotificationsSettingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Any?> {
    /**
     * The cast assumes every upstream value is Preferences; any other value throws
     * ClassCastException here.
     */
    override suspend fun emit(value: Any?) {
        downstream.emit((value as Preferences)[SettingsManager.NOKO_POLKIT_STREAM_NOTIFICATIONS] ?: false)
    }
}
