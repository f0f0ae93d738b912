/*
 * Edit block that writes the biometric flag; enabling it also forces stream notifications off,
 * while disabling leaves that setting as it was.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetBiometricAuthBlock(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.BIOMETRIC_AUTH] = enabled
        if (enabled) prefs[SettingsManager.NOKO_POLKIT_STREAM_NOTIFICATIONS] = false
    }
}
