/*
 * Defines chat actions for starting a new chat, optionally secret or tied to a character, or
 * reopening a recent session.
 */
package chat.noko.ui

import chat.noko.model.ChatSessionMeta

internal sealed interface ChatAction {
    data class NewChat(
        val isSecret: Boolean,
        val characterId: String? = null,
    ) : ChatAction

    data class OpenRecent(val meta: ChatSessionMeta) : ChatAction
}
