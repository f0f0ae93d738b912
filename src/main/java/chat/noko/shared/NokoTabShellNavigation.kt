/*
 * Holds the tab navigation for a Compose shell: a bottom navigation bar, items for a navigation
 * rail, and click handlers that write to shared state. All of them share the `selectedTab` int
 * state, and the chat handlers also write a `ChatAction`. The bar and rail items only render tabs
 * and report clicks through `selectTab`. `onTabSelected` updates `selectedTab` and can bump
 * `homeRefreshKey`. The chat handlers set `chatAction` first and then switch to tab 1.
 */
package chat.noko.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import chat.noko.model.ChatSessionMeta
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_mark
import chat.noko.ui.ChatAction
import org.jetbrains.compose.resources.painterResource

// Switching to the home tab from another tab bumps the home refresh key.
internal fun onTabSelected(selectedTab: MutableIntState, homeRefreshKey: MutableIntState, tab: Int) {
    // The check must run before the assignment below, because afterwards `selectedTab` is already
    // 0. For example, going from tab 2 to tab 0 moves the key from 5 to 6, while tapping tab 0
    // when already on 0 leaves it at 5.
    if (tab == 0 && selectedTab.intValue != 0) {
        homeRefreshKey.intValue += 1
    }
    selectedTab.intValue = tab
}

@Composable
internal fun NavigationBarSection(
    isWideLayout: Boolean,
    zenMode: MutableState<Boolean>,
    tabs: List<Triple<Int, ImageVector, String>>,
    chatSplit: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
) {
    // Nothing renders in zen mode or in a wide layout, so the bar only appears on narrow screens.
    if (!zenMode.value && !isWideLayout) {
        NavigationBar {
            for ((tab, icon, label) in tabs) {
                // When `chatSplit` is true, tab 0 also shows as selected, so two items can be
                // highlighted at once. For example, with `selectedTab` at 1, both tab 0 and tab 1
                // are lit.
                val selected = selectedTab.intValue == tab || (tab == 0 && chatSplit)
                NavigationBarItem(
                    selected = selected,
                    onClick = remember(tab) { { selectTab(tab) } },
                    icon = {
                        Icon(
                            imageVector = icon,
                            contentDescription = label,
                        )
                    },
                    label = { Text(label) },
                )
            }
        }
    }
}

/** Header of the navigation rail: the app mark tinted with the primary color. */
internal val navigationRailHeader: @Composable ColumnScope.() -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.noko_mark),
        contentDescription = "NokoChat",
        modifier = Modifier.requiredSize(96.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

@Composable
internal fun ColumnScope.RailItems(
    tabs: List<Triple<Int, ImageVector, String>>,
    chatSplit: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
) {
    // Together with the matching spacer after the loop, this equal weight centers the rail items
    // vertically.
    Spacer(Modifier.weight(1f))
    for ((tab, icon, label) in tabs) {
        // Uses the same selection rule as the bottom bar, so tab 0 stays highlighted while
        // `chatSplit` is true.
        val selected = selectedTab.intValue == tab || (tab == 0 && chatSplit)
        NavigationRailItem(
            selected = selected,
            onClick = remember(tab) { { selectTab(tab) } },
            icon = {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(28.dp),
                )
            },
            modifier = Modifier.padding(vertical = 12.dp),
            label = { Text(label) },
        )
    }
    Spacer(Modifier.weight(1f))
}

/**
 * Starts a non-secret chat for `characterId` and switches to tab 1.
 */
internal fun onNewChat(chatAction: MutableState<ChatAction?>, selectedTab: MutableIntState, characterId: String) {
    chatAction.value = ChatAction.NewChat(isSecret = false, characterId = characterId)
    selectedTab.intValue = 1
}

internal fun onNewSecretChat(chatAction: MutableState<ChatAction?>, selectedTab: MutableIntState, characterId: String) {
    // The only difference from onNewChat is isSecret = true. Both switch to tab 1.
    chatAction.value = ChatAction.NewChat(isSecret = true, characterId = characterId)
    selectedTab.intValue = 1
}

/**
 * Wraps the chosen session's metadata in `OpenRecent` and switches to tab 1, like the new-chat
 * handlers.
 */
internal fun onOpenRecent(chatAction: MutableState<ChatAction?>, selectedTab: MutableIntState, meta: ChatSessionMeta) {
    chatAction.value = ChatAction.OpenRecent(meta)
    selectedTab.intValue = 1
}
