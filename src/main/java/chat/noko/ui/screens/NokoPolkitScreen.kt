/*
 * Renders a settings screen of app-security toggles whose checked states are read from
 * SettingsManager flows and whose changes are handed to coroutine blocks launched in the screen's
 * scope. Each row appears only when its PlatformInfo capability flag is set, and the biometric row
 * is also disabled when the authenticator reports it unavailable. Localized prompt strings are
 * resolved in composable context up front and passed as plain values into the biometric toggle
 * block, along with the authenticator and haptics. The other toggles fire haptic feedback at once
 * and then launch a save block; a switch shows the new value only after its flow emits it.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DisabledVisible
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.polkit_faceid_prompt_title_enable
import chat.noko.shared.resources.polkit_faceid_prompt_title_disable
import chat.noko.shared.resources.polkit_biometric_prompt_title_enable
import chat.noko.shared.resources.polkit_biometric_prompt_title_disable
import chat.noko.shared.resources.polkit_biometric_prompt_subtitle
import chat.noko.shared.resources.polkit_title
import chat.noko.shared.resources.polkit_faceid_auth
import chat.noko.shared.resources.polkit_biometric_auth
import chat.noko.shared.resources.polkit_faceid_auth_desc
import chat.noko.shared.resources.polkit_biometric_auth_desc
import chat.noko.shared.resources.polkit_faceid_auth_desc_unavailable
import chat.noko.shared.resources.polkit_biometric_auth_desc_unavailable
import chat.noko.shared.resources.polkit_card_app
import chat.noko.shared.resources.polkit_screen_security
import chat.noko.shared.resources.polkit_screen_security_desc
import chat.noko.shared.resources.polkit_incognito_keyboard
import chat.noko.shared.resources.polkit_incognito_keyboard_desc
import chat.noko.shared.resources.polkit_clear_clipboard
import chat.noko.shared.resources.polkit_clear_clipboard_desc
import chat.noko.shared.resources.polkit_hide_from_recents
import chat.noko.shared.resources.polkit_hide_from_recents_desc
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberNokoHaptics

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Polkit — app-level security. Biometric quick-unlock and the per-platform
 * app-security toggles (screen security, incognito keyboard, clear-clipboard,
 * hide-from-recents) are grouped in a single card.
 */
@Composable
fun NokoPolkitScreen(onBack: () -> Unit) {
    // Coroutines launched here are tied to this composition, so blocks still running are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val biometric = rememberBiometricAuthenticator()

    // With initial = false, every switch renders off until its flow delivers a first value, so a
    // stored true can briefly appear as off when the screen opens.
    val biometricAuth by SettingsManager.biometricAuth.collectAsState(initial = false)
    val screenSecurity by SettingsManager.screenSecurity.collectAsState(initial = false)
    val incognitoKeyboard by SettingsManager.incognitoKeyboard.collectAsState(initial = false)
    val clearClipboard by SettingsManager.clearClipboard.collectAsState(initial = false)
    val hideFromRecents by SettingsManager.hideFromRecents.collectAsState(initial = false)

    // remember has no keys, so availability is checked once when the screen first composes; a
    // change while the screen stays open is not picked up until it is recomposed from scratch.
    val biometricAvailable = remember { biometric.isAvailable() }

    // isIos selects Face ID wording over generic biometric wording for the prompt titles, the row
    // title and the row descriptions alike.
    val isIos = PlatformInfo.isIos
    // These are resolved here because stringResource is composable and cannot be called from
    // onCheckedChange, which runs as a plain callback outside composition.
    val polkitTitleEnable = stringResource(if (isIos) Res.string.polkit_faceid_prompt_title_enable else Res.string.polkit_biometric_prompt_title_enable)
    val polkitTitleDisable = stringResource(if (isIos) Res.string.polkit_faceid_prompt_title_disable else Res.string.polkit_biometric_prompt_title_disable)
    val polkitSubtitle = stringResource(Res.string.polkit_biometric_prompt_subtitle)
    val commonCancel = stringResource(Res.string.common_cancel)

    // In the Column's modifier chain, the bottom padding comes after verticalScroll, so it pads
    // the scrolled content and leaves 16dp below the last card when scrolled to the end, rather
    // than shrinking the viewport.
    NokoScreenScaffold(
        title = stringResource(Res.string.polkit_title),
        onBack = onBack,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Single unified App security card. Biometric quick-unlock leads
            // as the first row, with dividers between all rows.
            NokoSectionCard {
                // The header is emitted unconditionally, so on a platform where every capability
                // flag is false the card still shows with its header and no rows.
                SectionHeaderRow(
                    icon = Icons.Rounded.DisabledVisible,
                    title = stringResource(Res.string.polkit_card_app),
                )
                // Collect the supported rows so dividers land only between them.
                val rows = buildList<@Composable () -> Unit> {
                    // The biometric row neither plays haptics nor saves directly: it passes the
                    // new checked value, both titles, the subtitle, the cancel label, the
                    // authenticator and haptics to NokoPolkitScreenToggleBiometric and launches
                    // the block it returns. The description switches on biometricAvailable, and
                    // enabled = biometricAvailable keeps the switch from being toggled when the
                    // authenticator reports no biometrics.
                    if (PlatformInfo.supportsBiometric) add {
                        SettingToggleRow(
                            title = stringResource(if (isIos) Res.string.polkit_faceid_auth else Res.string.polkit_biometric_auth),
                            description = if (biometricAvailable) {
                                stringResource(if (isIos) Res.string.polkit_faceid_auth_desc else Res.string.polkit_biometric_auth_desc)
                            } else {
                                stringResource(if (isIos) Res.string.polkit_faceid_auth_desc_unavailable else Res.string.polkit_biometric_auth_desc_unavailable)
                            },
                            checked = biometricAuth,
                            onCheckedChange = { checked ->
                                scope.launch(
                                    block = NokoPolkitScreenToggleBiometric(
                                        checked,
                                        polkitTitleEnable,
                                        polkitTitleDisable,
                                        biometric,
                                        polkitSubtitle,
                                        commonCancel,
                                        haptics,
                                    )
                                )
                            },
                            enabled = biometricAvailable,
                        )
                    }
                    // Haptic feedback runs synchronously in the click, before the save is
                    // launched, so feedback does not wait for the write; the switch itself follows
                    // screenSecurity once the flow emits the saved value.
                    if (PlatformInfo.supportsScreenSecurity) add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_screen_security),
                            description = stringResource(Res.string.polkit_screen_security_desc),
                            checked = screenSecurity,
                            onCheckedChange = { checked ->
                                if (checked) haptics.toggleOn() else haptics.toggleOff()
                                scope.launch(block = NokoPolkitScreenSaveScreenSecurity(checked))
                            },
                        )
                    }
                    // Same pattern as screen security: haptic first, then a launched save of the
                    // new incognitoKeyboard value.
                    if (PlatformInfo.supportsIncognitoKeyboard) add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_incognito_keyboard),
                            description = stringResource(Res.string.polkit_incognito_keyboard_desc),
                            checked = incognitoKeyboard,
                            onCheckedChange = { checked ->
                                if (checked) haptics.toggleOn() else haptics.toggleOff()
                                scope.launch(block = NokoPolkitScreenSaveIncognitoKeyboard(checked))
                            },
                        )
                    }
                    // Same haptic-then-save pattern, writing the new clearClipboard value through
                    // a launched block.
                    if (PlatformInfo.supportsClipboardClear) add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_clear_clipboard),
                            description = stringResource(Res.string.polkit_clear_clipboard_desc),
                            checked = clearClipboard,
                            onCheckedChange = { checked ->
                                if (checked) haptics.toggleOn() else haptics.toggleOff()
                                scope.launch(block = NokoPolkitScreenSaveClearClipboard(checked))
                            },
                        )
                    }
                    // Same haptic-then-save pattern for hideFromRecents; being the last candidate,
                    // this row is never followed by a divider.
                    if (PlatformInfo.supportsHideFromRecents) add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_hide_from_recents),
                            description = stringResource(Res.string.polkit_hide_from_recents_desc),
                            checked = hideFromRecents,
                            onCheckedChange = { checked ->
                                if (checked) haptics.toggleOn() else haptics.toggleOff()
                                scope.launch(block = NokoPolkitScreenSaveHideFromRecents(checked))
                            },
                        )
                    }
                }
                // A divider is drawn before every row except the first, so n supported rows get n
                // - 1 dividers; for example, biometric plus screen security plus clipboard gives
                // three rows and two dividers, and the header is never followed by one.
                rows.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider()
                    // Invoking the stored lambda emits the row in place, so rows keep the order
                    // they were added to the list above.
                    row()
                }
            }
        }
    }
}
