package chat.noko.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of Booleans whose collection is passed upstream through
 * SettingsManagerSpecialInlinedMapClosure1x2, so nothing runs until collected.
 */
class SettingsManagerSpecialInlinedMapClosure(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsManagerSpecialInlinedMapClosure1x2(collector))
    }
}
