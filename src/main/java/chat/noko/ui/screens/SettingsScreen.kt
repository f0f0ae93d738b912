/*
 * Builds the settings page as a single scrolling column of section cards: an account summary,
 * customization links, appearance toggles, advanced links and a version footer. Toggle rows take
 * their checked values from SettingsManager flows collected as Compose state. On change they play
 * a haptic and launch a save block in the screen's coroutine scope, so a switch moves only when
 * its flow emits again. Menu rows call onNavigate with a route string and mark themselves selected
 * when activeRoute equals that same string. Rows for privacy tools, vibration and debug treatments
 * appear only when PlatformInfo or NokoConfig flags allow them.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.screen_settings
import chat.noko.shared.resources.settings_account_nickname_unset
import chat.noko.shared.resources.settings_account_plan
import chat.noko.shared.resources.settings_amoled
import chat.noko.shared.resources.settings_amoled_desc
import chat.noko.shared.resources.settings_amoled_desc_disabled
import chat.noko.shared.resources.settings_characters
import chat.noko.shared.resources.settings_characters_desc
import chat.noko.shared.resources.settings_credits
import chat.noko.shared.resources.settings_easter_egg
import chat.noko.shared.resources.settings_noko_labs
import chat.noko.shared.resources.settings_noko_labs_desc
import chat.noko.shared.resources.settings_noko_polkit
import chat.noko.shared.resources.settings_noko_polkit_desc
import chat.noko.shared.resources.settings_personas
import chat.noko.shared.resources.settings_personas_desc
import chat.noko.shared.resources.settings_reduce_motion
import chat.noko.shared.resources.settings_reduce_motion_desc
import chat.noko.shared.resources.settings_section_account
import chat.noko.shared.resources.settings_section_advanced
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.shared.resources.settings_section_customization
import chat.noko.shared.resources.settings_version
import chat.noko.shared.resources.settings_vibration
import chat.noko.shared.resources.settings_vibration_desc
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.LegalLinksRow
import chat.noko.ui.components.nokoContentFrame
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.accountPlanLabel
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * activeRoute only drives highlighting: each row compares it with the literal route it passes to
 * onNavigate, so both literals must be changed together. With the default null, no row is
 * highlighted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNavigate: (String) -> Unit,
    activeRoute: String? = null,
) {
    // The scope belongs to this composable, so save blocks launched from the toggles are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // The initial values false, false and true are shown until each flow delivers its first value,
    // so a stored setting that differs appears only after that emission.
    val amoled by SettingsManager.amoledMode.collectAsState(false)
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(false)
    val vibration by SettingsManager.hapticsEnabled.collectAsState(true)

    // Scaffold padding is applied before the scroll so content starts below the large top bar,
    // while the inner 16 dp padding lies inside the scrollable area.
    Scaffold(topBar = { LargeTopAppBar(title = { Text(stringResource(Res.string.screen_settings)) }) }) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .nokoContentFrame()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The account card is highlighted for the route "account", which is the same route its
            // row navigates to.
            AccountCard(onNavigate, selected = activeRoute == "account")
            NokoSectionCard {
                SectionHeaderRow(title = stringResource(Res.string.settings_section_customization))
                // "personas/PERSONA" appears in both onClick and selected. The characters row
                // below uses the same prefix with CHARACTER, and only the suffix tells the two
                // apart.
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_personas),
                    subtitle = stringResource(Res.string.settings_personas_desc),
                    onClick = { haptics.tap(); onNavigate("personas/PERSONA") },
                    icon = Icons.Rounded.Person,
                    selected = activeRoute == "personas/PERSONA",
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_characters),
                    subtitle = stringResource(Res.string.settings_characters_desc),
                    onClick = { haptics.tap(); onNavigate("personas/CHARACTER") },
                    icon = Icons.Rounded.Face,
                    selected = activeRoute == "personas/CHARACTER",
                )
            }
            NokoSectionCard {
                SectionHeaderRow(title = stringResource(Res.string.settings_section_appearance))
                // Reading the system theme here means a theme switch recomposes this card,
                // flipping both the AMOLED description and whether that toggle is enabled.
                val isDarkTheme = isSystemInDarkTheme()
                // In light theme the toggle is disabled but still shows the stored amoled value as
                // its checked state.
                SettingToggleRow(
                    title = stringResource(Res.string.settings_amoled),
                    description =
                        if (isDarkTheme) {
                            stringResource(Res.string.settings_amoled_desc)
                        } else {
                            stringResource(Res.string.settings_amoled_desc_disabled)
                        },
                    checked = amoled,
                    onCheckedChange = { enabled ->
                        if (enabled) haptics.toggleOn() else haptics.toggleOff()
                        scope.launch(block = SettingsScreenSaveAmoledMode(enabled))
                    },
                    enabled = isDarkTheme,
                    icon = Icons.Rounded.Contrast,
                )
                HorizontalDivider()
                // Follows the same haptic-then-launch pattern as the AMOLED row, but it is enabled
                // in every theme.
                SettingToggleRow(
                    title = stringResource(Res.string.settings_reduce_motion),
                    description = stringResource(Res.string.settings_reduce_motion_desc),
                    checked = reduceMotion,
                    onCheckedChange = { enabled ->
                        if (enabled) haptics.toggleOn() else haptics.toggleOff()
                        scope.launch(block = SettingsScreenSaveReduceMotion(enabled))
                    },
                    icon = Icons.Rounded.Animation,
                )
                // The divider sits inside the condition, so no stray divider is left when the
                // platform lacks haptics support.
                if (PlatformInfo.supportsHaptics) {
                    HorizontalDivider()
                    SettingToggleRow(
                        title = stringResource(Res.string.settings_vibration),
                        description = stringResource(Res.string.settings_vibration_desc),
                        checked = vibration,
                        onCheckedChange = { enabled ->
                            scope.launch(block = SettingsScreenSaveHaptics(enabled, haptics))
                        },
                        icon = Icons.Rounded.Vibration,
                    )
                }
            }
            NokoSectionCard {
                SectionHeaderRow(title = stringResource(Res.string.settings_section_advanced))
                // Any one of the five platform capabilities is enough to show the privacy row.
                // With all five false, the section goes straight from its header to the labs row.
                val hasPrivacyFeatures =
                    PlatformInfo.supportsBiometric ||
                        PlatformInfo.supportsScreenSecurity ||
                        PlatformInfo.supportsIncognitoKeyboard ||
                        PlatformInfo.supportsClipboardClear ||
                        PlatformInfo.supportsHideFromRecents

                if (hasPrivacyFeatures) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_noko_polkit),
                        subtitle = stringResource(Res.string.settings_noko_polkit_desc),
                        onClick = { haptics.tap(); onNavigate("noko_polkit") },
                        icon = Icons.Rounded.Lock,
                        selected = activeRoute == "noko_polkit",
                    )
                    // This divider is inside the if, so it only separates two rows that both
                    // exist.
                    HorizontalDivider()
                }
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_noko_labs),
                    subtitle = stringResource(Res.string.settings_noko_labs_desc),
                    onClick = { haptics.tap(); onNavigate("noko_labs") },
                    icon = Icons.Rounded.Science,
                    selected = activeRoute == "noko_labs",
                )
                // Debug builds only. The title and subtitle are literal strings rather than
                // resources, so they are not localized.
                if (NokoConfig.isDebug) {
                    HorizontalDivider()
                    SettingMenuItemRow(
                        title = "Treatments",
                        subtitle = "Trigger update dialog, sunset, and other test states",
                        onClick = { haptics.tap(); onNavigate("treatments") },
                        icon = Icons.Rounded.BugReport,
                        selected = activeRoute == "treatments",
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both values use plain remember, so they are not kept across recreation and reset
                // whenever this footer leaves composition.
                var versionTaps by remember { mutableStateOf(0) }
                var eggShown by remember { mutableStateOf(false) }
                // The tag is the prefix OSDBG- or OSREL- followed by PlatformInfo.name. It fills
                // the first argument of settings_version, ahead of versionName and gitSha.
                val buildTag =
                    if (NokoConfig.isDebug) {
                        "OSDBG-${PlatformInfo.name}"
                    } else {
                        "OSREL-${PlatformInfo.name}"
                    }
                Text(
                    text = stringResource(Res.string.settings_version, buildTag, NokoConfig.versionName, NokoConfig.gitSha),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier =
                        // Seven taps on the version line reveal the easter egg once.
                        Modifier.clickable {
                            // Taps count only while the egg is hidden. Taps one to six just raise
                            // the count. The seventh makes it 7, passes the check, sets eggShown
                            // and plays the confirm haptic. Later taps change nothing.
                            if (!eggShown) {
                                versionTaps++
                                if (versionTaps >= 7) {
                                    eggShown = true
                                    haptics.confirm()
                                }
                            }
                        },
                )
                // Appears directly under the version line once unlocked and stays until the
                // remembered state resets.
                if (eggShown) {
                    Text(
                        text = stringResource(Res.string.settings_easter_egg),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
                LegalLinksRow()
                Text(
                    text = stringResource(Res.string.settings_credits),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Shows the avatar, capitalized name and plan label. The row is tappable and shows an arrow only
 * when signed in. The selected flag tints both the header and the arrow with the primary color.
 */
@Composable
private fun AccountCard(onNavigate: (String) -> Unit, selected: Boolean = false) {
    val haptics = rememberNokoHaptics()
    // Emits "" until the flow delivers a value, and a blank stored username falls through to the
    // fallbacks below.
    val storedUsername by SettingsManager.accountUsername.collectAsState("")
    val authState by AuthManager.state.collectAsState()
    // Null for every auth state other than SignedIn, and the rest of the card treats null as
    // signed out.
    val signedIn = authState as? AuthState.SignedIn
    val nicknameUnset = stringResource(Res.string.settings_account_nickname_unset)
    // Checked in order: a non-blank nickname, then a non-blank stored username, then the
    // unset-nickname text when signed in, otherwise the literal "NokoTestAccount". For example, a
    // signed-in user with nickname "  " and stored "" gets the unset text, while a signed-out user
    // with stored "sam" gets "sam".
    val accountName =
        signedIn?.user?.nickname?.takeIf { it.isNotBlank() }
            ?: storedUsername.ifBlank { if (signedIn != null) nicknameUnset else "NokoTestAccount" }
    // When signed out, tier is null and accountPlanLabel receives that null.
    val planLabel = accountPlanLabel(signedIn?.user?.tier)

    NokoSectionCard {
        Text(
            stringResource(Res.string.settings_section_account),
            style = MaterialTheme.typography.titleMedium,
            color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
        )
        // The click handler is attached only when signed in. Otherwise the plain Modifier adds
        // neither a ripple nor a callback.
        Row(
            modifier =
                Modifier.fillMaxWidth().then(
                    if (signedIn != null) {
                        Modifier.clickable {
                            haptics.tap()
                            onNavigate("account")
                        }
                    } else {
                        Modifier
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When signed out, both avatarUrl and avatarKey are passed as null, and only
            // accountName is supplied.
            AccountAvatar(
                avatarUrl = signedIn?.user?.avatar_url,
                avatarKey = signedIn?.user?.avatar_key,
                name = accountName,
                size = 48,
                loaderSize = 20.dp,
            )
            Column(Modifier.weight(1f)) {
                // Only the first character is uppercased, so "sam" becomes "Sam" and the rest of
                // the name is left as is.
                Text(
                    accountName.replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(Res.string.settings_account_plan, planLabel),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The arrow uses the same condition as the click handler, so it appears only on a row
            // that actually navigates.
            if (signedIn != null) {
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    null,
                    tint =
                        if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                )
            }
        }
    }
}
