/*
 * Maps every Preferences snapshot from the wrapped flow to the biometric-auth flag, emitting false
 * when the key is unset; each upstream snapshot yields exactly one emission, repeats included.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BiometricAuthFlow(private val flow: Flow<Preferences>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect {
            preferences ->
            val value = preferences[SettingsManager.BIOMETRIC_AUTH] ?: false
            collector.emit(value)
        }
    }
}
