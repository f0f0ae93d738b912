/*
 * A suspend action that puts a biometric prompt, titled for the requested direction, in front of
 * the biometric-auth switch. Only a Success result goes on to the haptic feedback and the two
 * writes.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.ui.platform.BiometricAuthenticator
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope

/**
 * Asks for biometric confirmation before flipping the biometric switch in either direction; the setting
 * and the auth binding are only changed after a successful prompt.
 */
internal class NokoPolkitScreenToggleBiometric(
    private val value: Boolean,
    private val polkitTitleEnable: String,
    private val polkitTitleDisable: String,
    private val biometric: BiometricAuthenticator,
    private val polkitSubtitle: String,
    private val commonCancel: String,
    private val haptics: NokoHaptics,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // value is the requested new state, so true picks the enable title and false the disable
        // title.
        val title = if (value) polkitTitleEnable else polkitTitleDisable
        when (biometric.authenticate(title, polkitSubtitle, commonCancel)) {
            BiometricResult.Success -> Unit
            // A failed prompt plays reject haptics and returns, so neither the setting nor the
            // binding changes.
            BiometricResult.Failed -> {
                haptics.reject()
                return
            }
            // Unavailable returns without any haptic, so the switch cannot be flipped on a device
            // without biometrics.
            BiometricResult.Unavailable -> return
        }
        if (value) haptics.toggleOn() else haptics.toggleOff()
        // The stored setting is written first, then the auth binding is applied with the same
        // value.
        SettingsManager.setBiometricAuth(value)
        AuthManager.applyBiometricBinding(value)
    }
}
