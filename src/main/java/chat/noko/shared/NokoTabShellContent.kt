/*
 * Lays out the tab shell body from shared state objects that the tab sections read and write, with
 * selectedTab as the hub. Every pane's horizontal offset is derived from selectedTab, and the
 * Explore and Settings callbacks write to it directly. Home and chat are remembered movable
 * content, so the same instances can move between the split Row and the offset Boxes without
 * losing state. chatAction and settingsDeepLink are passed into several sections and act as
 * one-shot requests between them.
 */
package chat.noko.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.movableContentOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import chat.noko.ui.ChatAction
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.SettingsNavHost
import chat.noko.ui.screens.explore.ExploreTab
import chat.noko.ui.util.motionFadeIn
import chat.noko.ui.util.motionFadeOut

// Scaffold body of the tab shell: optional navigation rail plus the four tab panes,
// which slide horizontally by whole screen widths relative to the selected tab.
@Composable
internal fun tabShellContent(
    isWideLayout: Boolean,
    zenMode: MutableState<Boolean>,
    tabs: List<Pair<String, ImageVector>>,
    chatSplit: Boolean,
    selectedTab: MutableIntState,
    selectTab: (Int) -> Unit,
    windowWidthPx: Int,
    windowWidthDp: Dp,
    homeRefreshKey: MutableIntState,
    chatAction: MutableState<ChatAction?>,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    reduceMotion: State<Boolean>,
    innerPadding: PaddingValues,
) {
    // Consuming the insets that were just applied as padding stops the child panes from adding
    // them a second time.
    Row(
        Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
    ) {
        // Zen mode hides the rail even on wide layouts, so the panes then take the whole width.
        if (isWideLayout && !zenMode.value) {
            NavigationRail(
                modifier = Modifier.width(104.dp),
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                header = navigationRailHeader,
            ) {
                // In split mode the chat pane is always visible next to home, which stays selected.
                val railTabs = tabs.mapIndexedNotNull { index, (label, icon) ->
                    if (chatSplit && index == 1) null else Triple(index, icon, label)
                }
                // Each Triple keeps the tab's original index, so with chat dropped in split mode
                // Explore is still selected as 2 and Settings as 3, not by their list positions.
                RailItems(railTabs, chatSplit, selectedTab, selectTab)
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Worked example: selectedTab 2 with a 1080 px window puts home at -2160, chat at
            // -1080, explore at 0 and settings at 1080, so only the selected pane sits on screen.
            val homeOffset = (0 - selectedTab.intValue) * windowWidthPx
            val chatOffset = (1 - selectedTab.intValue) * windowWidthPx
            val exploreOffset = (2 - selectedTab.intValue) * windowWidthPx
            val settingsOffset = (3 - selectedTab.intValue) * windowWidthPx

            // Remembered movable content keeps the home screen's state when it moves between the split Row
            // and the offset Box as chatSplit toggles.
            val homeContent = remember {
                // isSplit is a parameter rather than a capture, so both branches below call this
                // one instance and only the flag differs.
                movableContentOf { isSplit: Boolean ->
                    nokoTabShellHomeSection(homeRefreshKey, chatAction, selectedTab, settingsDeepLink, isSplit)
                }
            }
            // Movable for the same reason as homeContent, so the chat screen's state survives switching
            // split mode.
            val chatContent = remember {
                // Outside split mode isActive is true only while tab 1 is selected, even though
                // the pane stays composed off-screen.
                movableContentOf { isActive: Boolean ->
                    nokoTabShellChatSection(chatAction, zenMode, isActive, selectedTab, settingsDeepLink)
                }
            }

            // Moves the home width between the full window and a 380 dp list when split mode
            // toggles; reduceMotion makes the change instant with a zero duration.
            val homeListWidth by animateDpAsState(
                if (chatSplit) 380.dp else windowWidthDp,
                tween(if (reduceMotion.value) 0 else 300),
            )

            if (chatSplit) {
                Row(Modifier.fillMaxSize()) {
                    // The home list takes the animated width and the chat pane below fills the
                    // rest through weight(1f).
                    Box(Modifier.width(homeListWidth).fillMaxHeight()) {
                        homeContent(true)
                    }
                    // Starting at false with a target of true makes AnimatedVisibility play its
                    // fade-in each time this branch enters composition.
                    val paneEnter = remember {
                        MutableTransitionState(false).apply { targetState = true }
                    }
                    AnimatedVisibility(
                        visibleState = paneEnter,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        enter = motionFadeIn(reduceMotion.value, 250),
                        exit = motionFadeOut(reduceMotion.value, 150),
                    ) {
                        AnimatedChatPane(chatContent)
                    }
                }
            } else {
                // Outside split mode, home and chat use the same whole-width offset scheme as
                // Explore and Settings.
                Box(Modifier.fillMaxSize().offset { IntOffset(homeOffset, 0) }) {
                    homeContent(false)
                }
                Box(Modifier.fillMaxSize().offset { IntOffset(chatOffset, 0) }) {
                    chatContent(selectedTab.intValue == 1)
                }
            }

            // Explore stays offset-positioned in both modes; picking a character hands its id to
            // onNewChat along with the shared chatAction and selectedTab.
            Box(Modifier.fillMaxSize().offset { IntOffset(exploreOffset, 0) }) {
                ExploreTab({ characterId: String -> onNewChat(chatAction, selectedTab, characterId) })
            }

            Box(Modifier.fillMaxSize().offset { IntOffset(settingsOffset, 0) }) {
                // The first callback clears the deep link once consumed, and the second sets the
                // selection to index 2, the slot that exploreOffset places on screen.
                SettingsNavHost(
                    settingsDeepLink.value,
                    { settingsDeepLink.value = null },
                    { selectedTab.intValue = 2 },
                )
            }
        }
    }
}
