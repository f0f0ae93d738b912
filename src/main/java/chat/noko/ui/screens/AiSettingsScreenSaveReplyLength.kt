/*
 * Suspend function object that persists one captured reply-length string when run with a scope.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/** Writes [value] to SettingsManager.setReplyLength. */
internal class AiSettingsScreenSaveReplyLength(
    private val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The string is passed on as given, with no mapping.
        SettingsManager.setReplyLength(value)
    }
}
