/*
 * Turns each snapshot's stored reply length into one of three constants, defaulting to
 * REPLY_LENGTH_AUTO; for example, a stored value that is neither short nor long, or no value at
 * all, both emit auto.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.REPLY_LENGTH_LONG
import chat.noko.model.REPLY_LENGTH_SHORT
import kotlinx.coroutines.flow.FlowCollector

class ReplyLengthFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[SettingsManager.REPLY_LENGTH] ?: REPLY_LENGTH_AUTO
        // Any value other than "short" or "long" is treated as "auto".
        collector.emit(if (raw == REPLY_LENGTH_SHORT || raw == REPLY_LENGTH_LONG) raw else REPLY_LENGTH_AUTO)
    }
}
