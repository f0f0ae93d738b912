/*
 * Emits the selected model's provider id for each preferences snapshot; with nothing stored it
 * falls back to "openrouter", so downstream never sees null.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelProviderIdFlow(private val flow: Flow<Preferences>) : Flow<String> {
	override suspend fun collect(collector: FlowCollector<String>) {
		flow.collect { value ->
			collector.emit(
				value[SettingsManager.SELECTED_MODEL_PROVIDER_ID]
					?: "openrouter"
			)
		}
	}
}
