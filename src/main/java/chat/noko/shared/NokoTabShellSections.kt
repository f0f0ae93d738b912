/*
 * Builds the home and chat tab contents of a tab shell from state holders passed in by the caller
 * and shared between both sections. The callbacks built here write into those holders: the
 * selected tab index, a pending settings deep link, the pending chat action and the zen flag.
 * Reads happen during composition, so a change to any holder read here recomposes the section that
 * read it.
 */
package chat.noko.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.noko.model.ChatSessionMeta
import chat.noko.ui.ChatAction
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.HomeScreen
import chat.noko.ui.screens.SettingsDeepLink

// Home tab of the shell: opening a chat switches to the chat tab, the studio shortcut goes to
// tab 2 and the settings shortcuts deep-link into tab 3.
@Composable
internal fun nokoTabShellHomeSection(
    homeRefreshKey: MutableIntState,
    chatAction: MutableState<ChatAction?>,
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
    compact: Boolean,
) {
    // Each callback is remembered without keys, so HomeScreen gets the same lambda instances
    // across recompositions; this is sound because the lambdas capture the holders themselves, not
    // their values.
    HomeScreen(
        currentHomeRefreshKey(homeRefreshKey),
        remember { { characterId: String -> onNewChat(chatAction, selectedTab, characterId) } },
        remember { { characterId: String -> onNewSecretChat(chatAction, selectedTab, characterId) } },
        remember { { meta: ChatSessionMeta -> onOpenRecent(chatAction, selectedTab, meta) } },
        remember { { selectTab(selectedTab, 2) } },
        remember {
            {
                // The link is written before the tab switch, and both writes happen in one click
                // handler, so the next recomposition sees tab 3 together with the link.
                setSettingsDeepLink(settingsDeepLink, SettingsDeepLink.CHARACTERS)
                selectTab(selectedTab, 3)
            }
        },
        remember {
            {
                setSettingsDeepLink(settingsDeepLink, SettingsDeepLink.PERSONAS)
                selectTab(selectedTab, 3)
            }
        },
        false,
        compact,
    )
}

// Chat tab of the shell: closing clears the pending chat action, the zen toggle flips zen mode.
@Composable
internal fun nokoTabShellChatSection(
    chatAction: MutableState<ChatAction?>,
    zenMode: MutableState<Boolean>,
    visible: Boolean,
    selectedTab: MutableIntState,
    settingsDeepLink: MutableState<SettingsDeepLink?>,
) {
    // The zen toggle reads the flag when it is invoked, not when it is remembered, so repeated
    // taps alternate true, false, true.
    ChatScreen(
        currentChatAction(chatAction),
        remember { { setChatAction(chatAction, null) } },
        isZenMode(zenMode),
        remember { { setZenMode(zenMode, !isZenMode(zenMode)) } },
        visible = visible,
        onOpenSettings = remember {
            { link: SettingsDeepLink ->
                setSettingsDeepLink(settingsDeepLink, link)
                selectTab(selectedTab, 3)
            }
        },
    )
}

/**
 * Reading intValue here subscribes this composition, so bumping the key re-runs HomeScreen with
 * the new value.
 */
private fun currentHomeRefreshKey(homeRefreshKey: MutableIntState): Int = homeRefreshKey.intValue

private fun selectTab(selectedTab: MutableIntState, tab: Int) { selectedTab.intValue = tab }

private fun setSettingsDeepLink(settingsDeepLink: MutableState<SettingsDeepLink?>, link: SettingsDeepLink?) { settingsDeepLink.value = link }

private fun currentChatAction(chatAction: MutableState<ChatAction?>): ChatAction? = chatAction.value

/**
 * Passing null is how closing the chat clears the pending action.
 */
private fun setChatAction(chatAction: MutableState<ChatAction?>, value: ChatAction?) { chatAction.value = value }

private fun isZenMode(zenMode: MutableState<Boolean>): Boolean = zenMode.value

private fun setZenMode(zenMode: MutableState<Boolean>, value: Boolean) { zenMode.value = value }
