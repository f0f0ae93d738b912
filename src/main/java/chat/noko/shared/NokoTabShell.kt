package chat.noko.shared

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.ui.ChatAction
import chat.noko.ui.screens.OnboardingHandoff
import chat.noko.ui.screens.SettingsDeepLink
import kotlinx.coroutines.flow.drop

/**
 * Reading intValue inside a composable subscribes that scope, so every tab change recomposes
 * NokoTabShell.
 */
private fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

/**
 * Same for zen mode: the read ties chatSplit and the rail and bar visibility to recomposition.
 */
private fun readZenMode(zenMode: MutableState<Boolean>): Boolean = zenMode.value

/**
 * The state uses structural equality by default, so writing false when it is already false
 * triggers no recomposition.
 */
private fun writeZenMode(zenMode: MutableState<Boolean>, value: Boolean) { zenMode.value = value }

private fun readHomeListWidth(
    
    homeListWidth: State<Dp>
): Dp = homeListWidth.value

// Root tab shell: owns the tab selection and the cross-tab chat state, and renders each tab inside a Scaffold.
@Composable
internal fun NokoTabShell() {
    // The landing check sits inside remember, so it runs only on first composition and not on each
    // recomposition.
    val selectedTab = remember { mutableIntStateOf(if (OnboardingHandoff.consumeExploreLanding()) 2 else 0) } // 0=Home, 1=Chats, 2=Explore, 3=Settings
    // The chat another tab asked Chats to open or start.
    val chatAction = remember { mutableStateOf<ChatAction?>(null) }
    // Handed to Home so it can refresh when its tab is selected again.
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    // Zen mode turns off the chat split; it is cleared whenever Chats is not the selected tab.
    val zenMode = remember { mutableStateOf(false) }
    // Page the Settings tab should open on, if any.
    val settingsDeepLink = remember { mutableStateOf<SettingsDeepLink?>(null) }
    // Keyed on the selected tab, so it runs again on every tab change and turns zen mode off for
    // any tab other than Chats.
    LaunchedEffect(readSelectedTab(selectedTab)) { if (readSelectedTab(selectedTab) != 1) writeZenMode(zenMode, false) }
    // Window width in pixels and in dp.
    val windowWidthPx = LocalWindowInfo.current.containerSize.width
    // toDp divides by the current density. At density 2.0, a 2160 px container is 1080 dp, and the
    // 840 and 1100 dp breakpoints compare against this value.
    val windowWidthDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    // Starts false, so motion stays on until the stored setting arrives.
    val reduceMotion = SettingsManager.reduceMotion.collectAsState(initial = false)
    // Keyed on Unit, so the collector starts once and lives as long as the shell. It reads
    // selectedTab and zenMode through their holders, so later changes are seen.
    LaunchedEffect(Unit) {
        // Skip the current tick count so only later Escape presses are handled.
        // Escape is handled only while Chats is selected: it leaves zen mode, else goes to Home.
        snapshotFlow { EscapeSignal.ticks.intValue }.drop(1).collect(NokoTabShellEscapeCollector(selectedTab, zenMode))
    }
    // From 840dp a navigation rail replaces the bottom bar; Chats splits its panes from 1100dp unless zen mode is on.
    val wide = windowWidthDp >= 840.dp
    // All three conditions are needed. At 1000dp the rail is shown but Chats does not split; at
    // 1200dp zen mode still turns the split off.
    val chatSplit = readSelectedTab(selectedTab) == 1 && windowWidthDp >= 1100.dp && !readZenMode(zenMode)
    // Chats (index 1) has no bar item. It is reached through the open-chat callbacks (and the
    // rail), so no bar item shows as selected while Chats is active.
    val tabs = listOf(Triple(0, Icons.Filled.Home, "Home"), Triple(2, Icons.Filled.Explore, "Explore"), Triple(3, Icons.Filled.Settings, "Settings"))
    // The rail lists all four tabs by index, Chats included (hidden there while split).
    val railTabs = listOf("Home" to Icons.Filled.Home, "Chats" to Icons.AutoMirrored.Filled.Chat, "Explore" to Icons.Filled.Explore, "Settings" to Icons.Filled.Settings)
    // Remembered so every nav item gets the same lambda across recompositions. It reads the state
    // holders rather than captured values, so it never goes stale.
    val selectTab = remember { { tab: Int -> onTabSelected(selectedTab, homeRefreshKey, tab) } }
    // The content lambda receives the bottom bar's height as padding, and tabShellContent both
    // applies and consumes it.
    Scaffold(
        // Screens handle their own insets, so the Scaffold passes none on.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = { NavigationBarSection(wide, zenMode, tabs, chatSplit, selectedTab, selectTab) },
    ) { inner ->
        tabShellContent(
            wide, zenMode, railTabs, chatSplit, selectedTab, selectTab, windowWidthPx,
            windowWidthDp, homeRefreshKey, chatAction, settingsDeepLink, reduceMotion, inner,
        )
    }
}
