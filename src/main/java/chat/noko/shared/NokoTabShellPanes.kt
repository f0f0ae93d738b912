/*
 * Lays out a chat pane after a thin divider and builds horizontal offsets for the home, chat,
 * explore and settings panes. It also starts a new chat by writing to two shared state holders:
 * the pending chat action and the selected tab index.
 */
package chat.noko.shared

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.ChatAction

/**
 * Extends AnimatedVisibilityScope, so it can only be called inside an animated visibility block.
 */
@Composable
internal fun AnimatedVisibilityScope.AnimatedChatPane(
    chatContent: (@Composable (Boolean) -> Unit)
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Divider
        VerticalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        )

        // Weight 1f gives this box all the row width left after the divider.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // The pane always calls chatContent with true.
            chatContent(true)
        }
    }
}

/**
 * Each offset helper moves only along x and keeps y at 0. None of them reads the Density receiver,
 * so 120 gives IntOffset(120, 0).
 */
private fun Density.homeOffset(homeOffset: Int) = IntOffset(homeOffset, 0)

private fun Density.chatOffset(chatOffset: Int) = IntOffset(chatOffset, 0)

private fun Density.exploreOffset(exploreOffset: Int) = IntOffset(exploreOffset, 0)

// Opens a new chat with the given character and switches to the chat tab.
private fun openNewChat(
    chatAction: MutableState<ChatAction>,
    selectedTab: MutableIntState,
    characterId: String
) {
    // isSecret is fixed at false, so chats opened here are never secret.
    chatAction.value = ChatAction.NewChat(
        isSecret = false,
        characterId = characterId
    )
    // The tab is chosen by index, and 1 is hard-coded here.
    selectedTab.intValue = 1
}

private fun Density.settingsOffset(settingsOffset: Int) = IntOffset(settingsOffset, 0)
