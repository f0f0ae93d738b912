/*
 * Emits, for each preferences snapshot, whether the chat persona is remembered; an unset key
 * counts as true, so the option starts enabled.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RememberChatPersonaFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { value -> collector.emit(value[SettingsManager.REMEMBER_CHAT_PERSONA] ?: true) }
    }
}
