/*
 * A suspend block that asks ChatStorage to prefetch the one chat named by the session metadata's
 * id.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import chat.noko.model.ChatSessionMeta
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenPrefetchChat(
    private val meta: ChatSessionMeta,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ChatStorage.prefetch(meta.id)
    }
}
