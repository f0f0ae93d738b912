/*
 * Turns each preferences snapshot into the internal-thoughts flag, emitting false while the key is
 * unset; one Boolean per upstream snapshot.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InternalThoughtsFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { preferences ->
            collector.emit(preferences[SettingsManager.INTERNAL_THOUGHTS] ?: false)
        }
    }
}
