/*
 * Suspend action that turns the short-first-message warning off by always saving false, whatever
 * scope is passed.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenStopShortFirstWarning : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { SettingsManager.setWarnShortFirstMessage(false) }
}
