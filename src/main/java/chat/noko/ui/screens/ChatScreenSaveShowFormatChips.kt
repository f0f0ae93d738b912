/*
 * Suspend action that saves the enabled flag with SettingsManager.setShowFormatChips when invoked;
 * the scope argument is unused.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSaveShowFormatChips(
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setShowFormatChips(enabled)
    }
}
