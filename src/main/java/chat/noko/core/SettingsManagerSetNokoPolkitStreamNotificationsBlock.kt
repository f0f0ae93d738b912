/*
 * Edit block that sets the stream-notifications flag directly; enabling biometric auth elsewhere
 * writes this same key to false.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetNokoPolkitStreamNotificationsBlock(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.NOKO_POLKIT_STREAM_NOTIFICATIONS] = enabled
    }
}
