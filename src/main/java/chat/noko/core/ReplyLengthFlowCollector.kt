package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Normalises the stored reply length so downstream sees only "short", "long" or "auto"; unset also
 * becomes "auto".
 */
class ReplyLengthFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[SettingsManager.REPLY_LENGTH] ?: "auto"
        // Any value other than "short" or "long" is treated as "auto".
        collector.emit(if (raw == "short" || raw == "long") raw else "auto")
    }
}
