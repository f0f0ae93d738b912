/*
 * Suspend action that clears pending tour flags through SettingsManager when invoked; the scope
 * argument is never used, and the completed flag picks the call.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenClearTourFlags(
    private val completed: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // True clears only the chat tour's pending flag, while false calls the clear for all
        // tours.
        if (completed) {
            SettingsManager.clearTourChatPending()
        } else {
            SettingsManager.clearAllToursPending()
        }
    }
}
