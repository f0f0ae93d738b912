package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts each Preferences snapshot to a Boolean by delegating every emission to
 * ClearClipboardSettingCollector.
 */
class ClearClipboardSettingFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Cold: nothing reads preferences until collect, and each collect restarts the upstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ClearClipboardSettingCollector(collector))
    }
}
