/*
 * Wraps a clear-clipboard choice as a suspend action; invoking it writes the captured value to
 * SettingsManager.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class NokoPolkitScreenSaveClearClipboard(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setClearClipboard(value)
    }
}
