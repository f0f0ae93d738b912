/*
 * A suspend block that deletes the chats whose ids it was built with, through ChatStorage.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenDeleteChats(
    private val ids: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.deleteChats(ids)
    }
}
