/*
 * Emits the stream-notifications flag for every preferences snapshot, false when unset; turning
 * biometric auth on also writes it false through SettingsManagerSetBiometricAuthBlock.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NokoPolkitStreamNotificationsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { preferences ->
            val nokoPolkitStreamNotifications = preferences[SettingsManager.NOKO_POLKIT_STREAM_NOTIFICATIONS] ?: false
            collector.emit(nokoPolkitStreamNotifications)
        }
    }
}
