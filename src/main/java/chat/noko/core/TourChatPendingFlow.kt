/*
 * Emits the chat tour pending flag for each preferences snapshot, false if never set; the clear
 * blocks write false explicitly.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TourChatPendingFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
	override suspend fun collect(
		collector: FlowCollector<Boolean>
	) = flow.collect { value ->
			collector.emit(value[SettingsManager.TOUR_CHAT_PENDING] ?: false)
		}
}
