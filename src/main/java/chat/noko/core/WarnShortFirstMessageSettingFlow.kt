/*
 * Wraps a preferences flow so its collectors receive the short-first-message warning flag, mapped
 * snapshot by snapshot by `WarnShortFirstMessageSettingCollector`.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WarnShortFirstMessageSettingFlow(
    val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WarnShortFirstMessageSettingCollector(collector))
    }
}
