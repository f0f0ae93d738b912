package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSettingsScreenClosure1x1x2x2x1x1(
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Stores the reduce-motion choice when run in a coroutine scope. The scope argument itself is
     * not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setReduceMotion(enabled)
    }
}
