/*
 * Stores the character id carried by a ChatAction.NewChat as the selected character in
 * SettingsManager; the coroutine scope is not used.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.ChatAction

import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSelectNewChatCharacter(
    private val action: ChatAction
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The action must be a ChatAction.NewChat, because any other ChatAction makes this cast
        // throw.
        val id = (action as ChatAction.NewChat).characterId
        SettingsManager.setSelectedCharacterId(id)
    }
}
