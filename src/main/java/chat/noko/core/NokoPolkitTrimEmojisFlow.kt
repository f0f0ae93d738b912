/*
 * Maps each preferences snapshot to the trim-emojis flag, true when unset, and emits it once per
 * snapshot, even when the value has not changed.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NokoPolkitTrimEmojisFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { preferences ->
            val nokoPolkitTrimEmojis = preferences[SettingsManager.NOKO_POLKIT_TRIM_EMOJIS] ?: true
            collector.emit(nokoPolkitTrimEmojis)
        }
    }
}
