/*
 * Edit block that writes the reduce-motion flag that ReduceMotionFlowCollector later reads, false
 * when unset.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetReduceMotionBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.REDUCE_MOTION] = enabled
    }
}
