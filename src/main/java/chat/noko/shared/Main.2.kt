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
import chat.noko.core.auth.AuthState
import chat.noko.ui.screens.OnboardingHandoff
import kotlinx.coroutines.flow.drop

private fun readInited(
    
    inited: MutableState<Boolean>
): Boolean = inited.value

private fun writeInited(
    
    inited: MutableState<Boolean>,
    value: Boolean
) { inited.value = value }

private fun readInitError(
    
    initError: MutableState<String?>
): String? = initError.value

private fun writeInitError(
    
    initError: MutableState<String?>,
    value: String?
) { initError.value = value }

private fun readOnboardingComplete(
    
    onboardingComplete: MutableState<Boolean?>
): Boolean? = onboardingComplete.value

private fun writeOnboardingComplete(
    
    onboardingComplete: MutableState<Boolean?>,
    value: Boolean?
) { onboardingComplete.value = value }

private fun readAmoled(
    
    amoled: State<Boolean>
): Boolean = amoled.value

private fun readAuthState(
    
    authState: State<AuthState>
): AuthState = authState.value

private fun readHomeListWidth(
    
    homeListWidth: State<Dp>
): Dp = homeListWidth.value

// Root tab shell: owns the tab selection and the cross-tab chat state, and renders each tab inside a Scaffold.
@Composable
private fun NokoTabShell() {
    // The landing check sits inside remember, so it runs only on first composition and not on each
    // recomposition.
    val selectedTab = remember { mutableIntStateOf(if (OnboardingHandoff.consumeExploreLanding()) 2 else 0) } // 0=Home, 1=Chats, 2=Explore, 3=Settings
    // The (id, name, isGroup) of the room another tab asked Chats to open.
    val chatAction = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // Handed to Home so it can refresh when its tab is selected again.
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    // Zen mode turns off the chat split; it is cleared whenever Chats is not the selected tab.
    val zenMode = remember { mutableStateOf(false) }
    // Page the Settings tab should open on, if any.
    val settingsDeepLink = remember { mutableStateOf<String?>(null) }
    // Keyed on the selected tab, so it runs again on every tab change and turns zen mode off for
    // any tab other than Chats.
    LaunchedEffect(readSelectedTab(selectedTab)) { if (readSelectedTab(selectedTab) != 1) writeZenMode(zenMode, false) }
    // Window width in pixels and in dp.
    val splitScreenWidth = LocalWindowInfo.current.containerSize.width
    val windowWidthDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    val reduceMotion = SettingsManager.reduceMotion.collectAsState(initial = false)
    LaunchedEffect(Unit) {
        // Skip the current tick count so only later Escape presses are handled.
        snapshotFlow { EscapeSignal.ticks.value }.drop(1).collect {
            // Escape only leaves zen mode while Chats is selected; on other tabs the tick is
            // ignored.
            if (readSelectedTab(selectedTab) == 1 && readZenMode(zenMode)) writeZenMode(zenMode, false)
        }
    }
    // From 840dp a navigation rail replaces the bottom bar; Chats splits its panes from 1100dp unless zen mode is on.
    val wide = windowWidthDp >= 840.dp
    // All three conditions are needed. At 1000dp the rail is shown but Chats does not split; at
    // 1200dp zen mode still turns the split off.
    val chatsWide = readSelectedTab(selectedTab) == 1 && windowWidthDp >= 1100.dp && !readZenMode(zenMode)
    // Chats (index 1) has no bar or rail item. It is reached only through the open-chat,
    // open-chats and settings callbacks, so no item shows as selected while Chats is active.
    val tabs = listOf(Triple(0, Icons.Filled.Home, "Home"), Triple(2, Icons.Filled.Explore, "Explore"), Triple(3, Icons.Filled.Settings, "Settings"))
    // Remembered so every nav item gets the same lambda across recompositions. It reads the state
    // holders rather than captured values, so it never goes stale.
    val selectTab = remember { { tab: Int -> onTabSelected(selectedTab, homeRefreshKey, tab) } }
    Scaffold(
        // Screens handle their own insets, so the Scaffold passes none on.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            // Bottom nav only in the compact layout; wide layouts show a rail beside the content.
            if (!wide) {
                NavigationBar(tonalElevation = 0.dp) {
                    tabs.forEach { (i, icon, label) ->
                        NavigationBarItem(
                            selected = readSelectedTab(selectedTab) == i, onClick = { selectTab(i) },
                            icon = { Icon(icon, contentDescription = label) }, label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        if (wide) {
            Row(Modifier.fillMaxSize().padding(inner)) {
                NavigationRail {
                    tabs.forEach { (i, icon, label) ->
                        NavigationRailItem(
                            selected = readSelectedTab(selectedTab) == i, onClick = { selectTab(i) },
                            icon = { Icon(icon, contentDescription = label) }, label = { Text(label) },
                        )
                    }
                }
                // weight(1f) gives the content all the width left after the rail.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Home's list width follows window resizes with a spring, or jumps at once
                    // when reduce motion is on. The compact layout passes the raw width with no
                    // animation.
                    val homeListWidth = animateDpAsState(windowWidthDp, animationSpec = if (reduceMotion.value) snap() else spring())
                    // The room is stored in chatAction before switching tabs, so Chats already has
                    // it when it becomes visible.
                    if (readSelectedTab(selectedTab) == 0) HomeScreen(onOpenChat = { id, name, group -> chatAction.value = Triple(id, name, group); selectTab(1) }, onOpenChats = { selectTab(1) }, onOpenExplore = { selectTab(2) }, refreshKey = homeRefreshKey.intValue, isActiveTab = readSelectedTab(selectedTab) == 0, listWidth = readHomeListWidth(homeListWidth))
                    // Chats is composed on every tab and only its visibility changes, so its state
                    // survives tab switches. Home, Explore and Settings leave composition whenever
                    // another tab is selected.
                    ChatsKeptAlive(visible = readSelectedTab(selectedTab) == 1, action = chatAction.value, zenMode = readZenMode(zenMode), onZenModeChange = { writeZenMode(zenMode, it) }, split = chatsWide, screenWidthPx = splitScreenWidth, compactLayout = !wide, reduceMotion = reduceMotion.value, shellPadding = inner, onOpenSettings = { settingsDeepLink.value = it; selectTab(3) })
                    if (readSelectedTab(selectedTab) == 2) ExploreScreen(onOpenChat = { id, name, group -> chatAction.value = Triple(id, name, group); selectTab(1) })
                    // Back writes the tab directly instead of calling selectTab, so onTabSelected
                    // is not run and homeRefreshKey is not passed through it.
                    if (readSelectedTab(selectedTab) == 3) SettingsScreen(deepLink = settingsDeepLink.value, onBack = { selectedTab.value = 0 })
                }
            }
        } else {
            Box(Modifier.padding(inner).fillMaxSize()) {
                if (readSelectedTab(selectedTab) == 0) HomeScreen(onOpenChat = { id, name, group -> chatAction.value = Triple(id, name, group); selectTab(1) }, onOpenChats = { selectTab(1) }, onOpenExplore = { selectTab(2) }, refreshKey = homeRefreshKey.intValue, isActiveTab = readSelectedTab(selectedTab) == 0, listWidth = windowWidthDp)
                ChatsKeptAlive(visible = readSelectedTab(selectedTab) == 1, action = chatAction.value, zenMode = readZenMode(zenMode), onZenModeChange = { writeZenMode(zenMode, it) }, split = chatsWide, screenWidthPx = splitScreenWidth, compactLayout = !wide, reduceMotion = reduceMotion.value, shellPadding = inner, onOpenSettings = { settingsDeepLink.value = it; selectTab(3) })
                if (readSelectedTab(selectedTab) == 2) ExploreScreen(onOpenChat = { id, name, group -> chatAction.value = Triple(id, name, group); selectTab(1) })
                if (readSelectedTab(selectedTab) == 3) SettingsScreen(deepLink = settingsDeepLink.value, onBack = { selectedTab.value = 0 })
            }
        }
    }
}
