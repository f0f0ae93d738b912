/*
 * Suspend function object, run with an unused scope, for leaving the biometric step.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/** Turns biometric auth off, then calls [onSuccess]. */
internal class BiometricAuthScreenDisableAndContinue(
    private val onSuccess: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setBiometricAuth(false)
        // Reached only after the setting write returns; if that write throws, this is skipped.
        onSuccess()
    }
}
