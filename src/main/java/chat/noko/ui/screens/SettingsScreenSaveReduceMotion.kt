/*
 * Suspending action holding one reduce-motion flag, fixed at construction, and storing it through
 * SettingsManager whenever invoked.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSaveReduceMotion(
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setReduceMotion(enabled)
    }
}
