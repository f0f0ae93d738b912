package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Tour
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.UpdateManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot
import chat.noko.ui.components.NotGenuineScreen
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.ProfileBadgeRow
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberNotificationPermission
import chat.noko.ui.platform.rememberStreamNotifier
import chat.noko.ui.util.BadgeVisual
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debug-only escape hatches for UI state we can't reach by hand —
 * the kind of thing that takes a server event or a long wait to stage.
 *
 * Each row calls a debug seam on the manager that owns the state.
 */
@Composable
fun TreatmentsScreen(
    onBack: () -> Unit,
    onOpenExplore: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Local state flip, not a route.
    var showSuspendedPreview by remember { mutableStateOf(false) }
    if (showSuspendedPreview) {
        // Drawing the preview and returning early replaces the whole Treatments UI, and the later
        // remember calls are skipped while it shows. Its button sets the flag back to false, so
        // the next recomposition draws the list again.
        SuspendedScreen(reason = "Debug treatment preview") { showSuspendedPreview = false }
        return
    }
    var showNotGenuinePreview by remember { mutableStateOf(false) }
    if (showNotGenuinePreview) {
        // This is the same early-return pattern as the suspended preview. Only one preview can
        // show at a time, because this check is reached only when the suspended flag is false.
        NotGenuineScreen { showNotGenuinePreview = false }
        return
    }
    var selectedBadge by remember { mutableStateOf<BadgeVisual?>(null) }
    var showReplayConfirm by remember { mutableStateOf(false) }

    NokoScreenScaffold("Treatments", onBack) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This is a fixed explanatory caption with no interaction.
            Text(
                "Trigger hard-to-reach UI states for testing. Debug builds only.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // ── Client update ──
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.SystemUpdate, "Client update")
                SettingMenuItemRow(
                    title = "Update available dialog",
                    subtitle = "Fakes version 99.0.0 and clears the \"Later\" dismissal, " +
                        "so the dialog pops over the app shell.",
                    onClick = { haptics.tap(); scope.launch { forceDebugUpdate() } },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "Sunset screen",
                    subtitle = "Blocks the whole app behind the below-minimum screen. " +
                        "In-memory — restart the app to get back.",
                    onClick = { haptics.tap(); UpdateManager.debugForce(false, true) },
                )
            }

            // ── Quota ──
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.DataUsage, "Quota")
                SettingMenuItemRow(
                    title = "Warning (82% used)",
                    subtitle = "Soft \"running low\" footer in chat; input stays enabled.",
                    onClick = { haptics.tap(); AuthManager.debugForceUsage(fakeUsage(820)) },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "Critical (92% used)",
                    subtitle = "Error-colored \"almost out\" footer in chat.",
                    onClick = { haptics.tap(); AuthManager.debugForceUsage(fakeUsage(920)) },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "At cap (100% used)",
                    subtitle = "Collapses the chat input behind the quota card + reset countdown.",
                    onClick = { haptics.tap(); AuthManager.debugForceUsage(fakeUsage(1000)) },
                )
                HorizontalDivider()
                // Prepaid-credit edge state: the daily cap is exhausted
                // but the wallet still covers the next request, so chat
                // stays usable; Billing shows cap used + a positive
                // comet balance.
                SettingMenuItemRow(
                    title = "At cap + credits (50¢ wallet)",
                    subtitle = "Daily cap exhausted but the prepaid wallet covers it — " +
                        "chat input stays open, Billing shows 50 comets.",
                    onClick = {
                        haptics.tap()
                        AuthManager.debugForceUsage(fakeUsage(usedPermille = 1000, creditMicros = 500_000))
                    },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "Restore real usage",
                    subtitle = "Force-fetches /v1/usage. Backgrounding the app also restores it.",
                    onClick = { haptics.tap(); scope.launch { refreshUsage() } },
                )
            }

            // ── Stream notifications ──
            // The delay exists so the dev can switch apps before it
            // fires — the notifier skips the foreground.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Notifications, "Notifications")
                // The notifier and permission helpers are remembered inside this card's
                // composition and are captured by the click lambda below.
                val notifier = rememberStreamNotifier()
                val notifPermission = rememberNotificationPermission()
                // `0` = idle; otherwise counts down from 5 to 1 so the
                // user has a visual cue when to background the app. The
                // launched coroutine flips this back to 0 after firing.
                val notifCountdown = remember { mutableIntStateOf(0) }
                SettingMenuItemRow(
                    title = "Test stream notification",
                    subtitle = if (notifCountdown.intValue > 0)
                        "Background the app now — firing in ${notifCountdown.intValue}s…"
                    else
                        "Fires after 5 s. Background the app first — the notifier skips " +
                            "the foreground. Tap-through should land on the chat pane.",
                    onClick = {
                        haptics.tap()
                        // Asks for permission if needed, counts 5 → 0 on the subtitle, then
                        // shows a test notification.
                        scope.launch { notificationCountdown(notifPermission, notifier, notifCountdown) }
                    },
                )
            }

            // ── Account ──
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Block, "Account")
                SettingMenuItemRow(
                    title = "Suspended screen",
                    subtitle = "Preview only — renders the ban screen without touching the " +
                        "session. Its button closes the preview.",
                    onClick = { haptics.tap(); showSuspendedPreview = true },
                )
                HorizontalDivider()
                SettingMenuItemRow(
                    title = "Not-genuine screen",
                    subtitle = "Preview of the repackaged-APK gate (real one only fires in a " +
                        "re-signed release build). Its button closes the preview.",
                    onClick = { haptics.tap(); showNotGenuinePreview = true },
                )
                HorizontalDivider()
                // ── Badge catalogue ──
                // Local UI exercise — every badge the client can render
                // (server data not required). Tapping one opens the real
                // detail sheet, so it doubles as a per-badge layout
                // check for the sheet copy + visual.
                SectionHeaderRow(Icons.Rounded.MilitaryTech, "Badge catalogue")
                Text(
                    "Every badge the client can render (server data not required). " +
                        "Tap one for its detail sheet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The IDs are fixed in the list here rather than loaded, so the row renders
                // without any server data.
                ProfileBadgeRow(
                    badges = listOf("beta_tester", "halo", "creator"),
                    onBadgeClick = { visual -> haptics.tap(); selectedBadge = visual },
                )
            }

            // ── First-run ──
            // Re-run the guided tour of the app — both legs. Leg 1
            // starts on the Explore screen, so we hop there after
            // re-arming instead of firing the tour over this screen.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Tour, "First-run")
                SettingMenuItemRow(
                    title = "Restart guided tour",
                    subtitle = "Re-arms both tour legs and jumps to Explore, where the " +
                        "first leg starts.",
                    onClick = {
                        haptics.tap()
                        // The tours are re-armed before navigating, so Explore opens with leg 1
                        // already armed and the tour does not fire over this screen.
                        scope.launch { openExploreAfterTours(onOpenExplore) }
                    },
                )
                HorizontalDivider()
                // Replays the whole onboarding from the top — hero
                // animation, account step — for testing. Signs out and
                // clears the onboarded flag, but only after confirming,
                // because sign-out here costs your passkey round-trip
                // (or the Local-server bypass) to get back in.
                SettingMenuItemRow(
                    title = "Replay onboarding",
                    subtitle = "Signs out and clears the onboarding flag for the full " +
                        "first-run experience (hero animation, account step). " +
                        "You'll need your passkey — or the Local-server bypass " +
                        "— to get back in.",
                    onClick = { haptics.tap(); showReplayConfirm = true },
                )
            }

            // ── Haptics sampler ──
            // One button per haptic kind.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Vibration, "Haptics sampler")
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This is a short alias so the pairs below stay on one line each.
                    val h = haptics
                    // Each label is paired with a lambda that calls the haptics instance directly.
                    // The button fires the lambda on its own, without the extra `tap()` the other
                    // rows add.
                    listOf<Pair<String, () -> Unit>>(
                        "Tap" to h.tapAction(),
                        "Confirm" to h.confirmAction(),
                        "Reject" to h.rejectAction(),
                        "Toggle on" to h.toggleOnAction(),
                        "Toggle off" to h.toggleOffAction(),
                        "Tick" to h.tickAction(),
                        "Long press" to h.longPressAction(),
                    ).forEach { (label, fire) ->
                        OutlinedButton(onClick = fire) { Text(label) }
                    }
                }
            }
        }
    }

    // The badge's real detail sheet, opened from the catalogue row above.
    selectedBadge?.let { visual ->
        ModalBottomSheet(
            onDismissRequest = { selectedBadge = null },
            sheetState = rememberModalBottomSheetState(),
        ) {
            // The sheet stays open while `selectedBadge` is non-null. Dismissing it clears the
            // selection, and tapping another badge swaps in that badge's visual.
            BadgeDetailSheet(visual)
        }
    }

    // Sign out + replay confirmation.
    if (showReplayConfirm) {
        NokoConfirmDialog(
            title = { Text("Sign out & replay") },
            message = {
                Text(
                    "This signs you out so you can replay onboarding. " +
                        "You'll need your passkey — or the Local-server bypass — to get back in."
                )
            },
            confirmLabel = "Sign out & replay",
            onConfirm = {
                showReplayConfirm = false
                // Sign-out runs before the onboarding flag is cleared, in the same coroutine.
                scope.launch { signOutAndResetOnboarding() }
            },
            onDismiss = { showReplayConfirm = false },
            dismissLabel = "Cancel",
        )
    }
}

// Fake quota snapshot at the given used fraction (0‒1000 permille).
private fun fakeUsage(usedPermille: Int, creditMicros: Long = 0L) = UsageSnapshot(
    "treatment",
    1_000_000L * usedPermille / 1000L,
    1_000_000L,
    creditMicros,
)
