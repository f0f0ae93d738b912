/*
 * Suspend action that stores the given value with SettingsManager.setWarnShortFirstMessage when
 * invoked; the scope is unused.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSaveWarnShortFirstMessage(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setWarnShortFirstMessage(value)
    }
}
