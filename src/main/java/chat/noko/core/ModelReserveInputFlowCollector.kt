/*
 * Collector that reads the selected model's input reserve from each snapshot, emitting 0L when the
 * key is absent.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelReserveInputFlowCollector(
	private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		val reserve = value[SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK] ?: 0L
		collector.emit(reserve)
	}
}
