/*
 * Emits the selected model name for each preferences snapshot, or an empty string when no model
 * has been stored.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelNameFlow(private val flow: Flow<Preferences>) : Flow<String> {
	override suspend fun collect(
		collector: FlowCollector<String>
	) = flow.collect { value ->
			collector.emit(value[SettingsManager.SELECTED_MODEL_NAME] ?: "")
		}
}
