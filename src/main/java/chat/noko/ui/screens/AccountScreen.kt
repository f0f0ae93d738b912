/*
 * Shows and edits the signed-in account, driven by the `AuthState.SignedIn` user read from
 * `AuthManager.state`. All local UI state is set up at the top: busy flags, errors, dialog
 * visibility and the nickname draft. The screen then leaves early when there is no signed-in user
 * or the crop overlay is showing. Otherwise it draws the avatar and nickname card, the plan and
 * badges card, the navigation links and the sign-out and delete actions. Network work runs on the
 * screen's coroutine scope through block objects that receive the state holders they update.
 * Dialogs and the badge sheet are composed after the main scaffold, above it.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.humanizeAuthException
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.common_cancel
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.DangerConfirmDialog
import chat.noko.ui.components.NicknameField
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.ProfileBadgeRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.BadgeVisual
import chat.noko.ui.util.accountPlanLabel
import chat.noko.ui.util.isValidNickname
import chat.noko.ui.util.memberSinceLabel
import chat.noko.ui.util.rememberShakeController
import chat.noko.ui.util.sanitizeNicknameInput
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The signed-in account: avatar, nickname, plan, member since, badges, user id, links to
 * My characters / Security / Usage, sign out and account deletion.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onMyCharacters: () -> Unit,
    onSecurity: () -> Unit,
    onUsage: () -> Unit,
) {
    // The scope is tied to this screen's composition, so launched saves, uploads and sign-out are
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val clipboard = LocalClipboardManager.current
    // Any state other than `SignedIn` gives a null user, which triggers the early exit below.
    val user = (AuthManager.state.collectAsState().value as? AuthState.SignedIn)?.user
    // The refresh runs once each time the screen is entered. A failure is swallowed, and the
    // screen keeps showing the profile it already has.
    LaunchedEffect(Unit) { runCatching { AuthManager.refreshProfile() } }

    // These holders live only while the screen stays composed. Leaving and coming back starts them
    // at their defaults.
    val avatarBusy = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(false) }
    // The draft nickname is separate from the saved one. It is loaded from the current nickname
    // only when Edit is tapped.
    val nickInput = remember { mutableStateOf("") }
    val nicknameError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val shake = rememberShakeController()
    val selectedBadge = remember { mutableStateOf<BadgeVisual?>(null) }
    val idCopied = remember { mutableStateOf(false) }
    val showSignOut = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }

    // The crop output is JPEG.
    val crop = rememberAvatarCropFlow { bytes ->
        avatarBusy.value = true
        // Any earlier upload error is cleared first, so a new attempt does not show a stale
        // message.
        avatarError.value = null
        // The crop callback gets the bytes, and the upload uses the JPEG MIME type, matching the
        // crop output.
        try {
            AuthManager.uploadAvatar(bytes, "image/jpeg")
        } catch (t: Throwable) {
            // Errors are shown as readable text under the avatar rather than thrown.
            avatarError.value = humanizeAuthException(t)
        } finally {
            // Reached on both success and failure, so `avatarBusy` never stays true after an
            // attempt.
            avatarBusy.value = false
        }
    }
    // Keyed on `idCopied.value`, so the effect restarts every time the copied flag changes. The
    // block receives the same holder.
    LaunchedEffect(idCopied.value, block = AccountScreenClearIdCopied(idCopied))

    // This check comes after every `remember` call, so the state above is still set up on the
    // frame the user disappears.
    if (user == null) {
        // Signed out (or suspended) while here: the root takes over, leave this screen.
        LaunchedEffect(Unit) { onBack() }
        // Nothing is drawn while waiting for `onBack` to take effect.
        return
    }
    // While `Overlay()` returns true, the crop UI is drawn and the rest of the screen is not
    // composed.
    if (crop.Overlay()) return
    // A null nickname becomes an empty string, which the display and the delete phrase below treat
    // as blank.
    val nickname = user.nickname.orEmpty()

    // The scaffold's padding goes on before `verticalScroll`, so the top bar never covers content.
    // The bottom padding comes after it, so it scrolls as the end of the content.
    NokoScreenScaffold(title = "Account", onBack = onBack) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The first card groups the avatar with the nickname, split by a divider.
            NokoSectionCard {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // `busy` lets the avatar show that an upload or removal is in progress.
                    AccountAvatar(user.avatar_url, user.avatar_key, name = nickname, size = 96, busy = avatarBusy.value)
                    // Both avatar buttons are disabled while `avatarBusy` is true, so a pick and a
                    // removal cannot overlap.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Picking opens the crop flow. The upload starts only from the crop
                        // callback above.
                        TextButton(onClick = { haptics.tap(); crop.launchPick() }, enabled = !avatarBusy.value) {
                            Text("Change avatar")
                        }
                        // Remove is offered only when there is a remote avatar URL. A blank or
                        // null URL hides it.
                        if (!user.avatar_url.isNullOrBlank()) {
                            // The launched block receives the busy and error holders, the same
                            // ones the upload path uses.
                            TextButton(
                                onClick = {
                                    haptics.tap()
                                    scope.launch(block = AccountScreenRemoveAvatar(avatarBusy, avatarError))
                                },
                                enabled = !avatarBusy.value,
                            ) { Text("Remove") }
                        }
                    }
                    // The error text stays until the next upload attempt clears it.
                    avatarError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                // The divider splits the avatar area from the nickname area inside the same card.
                HorizontalDivider()
                // Editing mode swaps the read-only nickname row for an input field with Save and
                // Cancel.
                if (editing.value) {
                    // Every keystroke is passed through `sanitizeNicknameInput` and clears the
                    // last error, so the error only shows until the user types again.
                    NicknameField(
                        value = nickInput.value,
                        onValueChange = { nickInput.value = sanitizeNicknameInput(it); nicknameError.value = null },
                        label = "Nickname",
                        hint = "3–32 characters: a-z, 0-9, . _ -",
                        error = nicknameError.value,
                        shake = shake,
                    )
                    // Save and Cancel sit side by side under the field.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The draft is trimmed before it is checked, and a failed check never
                        // reaches the network.
                        Button(
                            onClick = {
                                val nick = nickInput.value.trim()
                                if (!isValidNickname(nick)) {
                                    // The message spells out the rules the check enforces, so the
                                    // user can see why the nickname was refused.
                                    nicknameError.value = "3–32 characters: a-z, 0-9, . _ - (no separator first, last or twice)"
                                    // Shaking the field goes with the error, using the same
                                    // controller passed to `NicknameField`.
                                    shake.reject()
                                } else {
                                    // The block receives the trimmed nickname and the holders for
                                    // saving, error and editing, so it can update them when done.
                                    scope.launch(
                                        block = AccountScreenSaveNickname(
                                            haptics, shake, saving, nick, nicknameError, editing,
                                        ),
                                    )
                                }
                            },
                            enabled = !saving.value,
                        ) { Text(if (saving.value) "Saving…" else "Save") }
                        // Cancel leaves the draft as it is. Edit overwrites it with the saved
                        // nickname next time, so the stale draft never shows.
                        TextButton(onClick = { editing.value = false; nicknameError.value = null }) {
                            // The label comes from the shared localised "cancel" string.
                            Text(stringResource(Res.string.common_cancel))
                        }
                    }
                } else {
                    // This is the read-only nickname row shown when not editing.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight pushes the Edit button to the row's end.
                        Column(Modifier.weight(1f)) {
                            // A small label above the value names the field.
                            Text("Nickname", style = MaterialTheme.typography.labelMedium)
                            // A blank nickname shows as a dash instead of an empty line.
                            Text(nickname.ifBlank { "—" }, style = MaterialTheme.typography.titleMedium)
                        }
                        // Opening the editor loads the current nickname into the draft and clears
                        // any old error before the field appears.
                        TextButton(onClick = {
                            haptics.tap()
                            nickInput.value = nickname
                            nicknameError.value = null
                            editing.value = true
                        }) { Text("Edit") }
                    }
                }
            }

            // The second card shows the plan, member-since date, badges and user id.
            NokoSectionCard {
                // The tier is turned into its display label, not shown raw.
                Text("Plan: ${accountPlanLabel(user.tier)}", style = MaterialTheme.typography.bodyLarge)
                // When `memberSinceLabel` gives null, the whole line is left out.
                memberSinceLabel(user.created_at)?.let {
                    // The label is used as given after "Member since".
                    Text("Member since $it", style = MaterialTheme.typography.bodyMedium)
                }
                // Tapping a badge stores its visual, which opens the detail sheet below.
                ProfileBadgeRow(user.badges, onBadgeClick = { selectedBadge.value = it })
                // The same text flips to "User id copied" while the flag is set, and shows the id
                // again once the flag is cleared.
                Text(
                    if (idCopied.value) "User id copied" else "User id: ${user.id}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable {
                        // The id is copied as plain text.
                        clipboard.setText(AnnotatedString(user.id))
                        // Setting the flag changes the key of the effect above, so its block is
                        // started again.
                        idCopied.value = true
                    },
                )
            }

            // The third card holds the links to other account screens.
            NokoSectionCard {
                // The title comes from the shared string resources. The other two rows below use
                // literals.
                SettingMenuItemRow(
                    title = stringResource(Res.string.account_my_characters),
                    onClick = { haptics.tap(); onMyCharacters() },
                    icon = Icons.Rounded.Face,
                )
                // Dividers separate the link rows.
                HorizontalDivider()
                // Each row gives haptic feedback and then calls the matching navigation callback.
                SettingMenuItemRow(title = "Security", subtitle = "Passkeys, sessions, approve a new device", onClick = { haptics.tap(); onSecurity() }, icon = Icons.Rounded.Security)
                // This divider separates Security from the usage row.
                HorizontalDivider()
                // The usage row has no subtitle.
                SettingMenuItemRow(title = "Usage and limits", onClick = { haptics.tap(); onUsage() }, icon = Icons.Rounded.DataUsage)
            }

            // Errors from the delete action are shown here, just above the buttons.
            actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // This only opens the confirm dialog. Signing out starts from that dialog's confirm
            // button.
            OutlinedButton(onClick = { showSignOut.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            // Like sign-out, deletion goes through a confirm dialog first.
            TextButton(onClick = { showDelete.value = true }, modifier = Modifier.fillMaxWidth()) {
                // The error colour marks this as the dangerous action.
                Text("Delete account", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // The sheet is shown exactly while a badge is selected. Dismissing it clears the selection.
    selectedBadge.value?.let { visual ->
        ModalBottomSheet(onDismissRequest = { selectedBadge.value = null }) { BadgeDetailSheet(visual) }
    }
    // `NokoConfirmDialog` never closes itself, so the sign-out block gets `showSignOut` to clear.
    if (showSignOut.value) {
        // Confirm is disabled while `signingOut` is set, which stops a second launch during the
        // first. Dismissing stays possible.
        NokoConfirmDialog(
            title = { Text("Sign out?") },
            message = { Text("You can sign in again on this device later.") },
            confirmLabel = "Sign out",
            onConfirm = { scope.launch(block = AccountScreenSignOut(signingOut, showSignOut)) },
            onDismiss = { showSignOut.value = false },
            confirmEnabled = !signingOut.value,
        )
    }
    // The delete dialog only shows while `showDelete` is set. The delete block receives that
    // holder along with the others.
    if (showDelete.value) {
        // The user must type their own nickname, or "delete" when it is blank. The hint below
        // shows the same phrase.
        val phrase = nickname.ifBlank { "delete" }
        // `busy` comes from the `deleting` flag, which the launched block receives together with
        // the error and visibility holders.
        DangerConfirmDialog(
            title = "Delete account?",
            body = "Your account, its sessions and your Explore submissions are deleted. This cannot be undone.",
            confirmPhrase = phrase,
            confirmHint = "Type \"$phrase\" to confirm",
            confirmLabel = "Delete account",
            onConfirm = { scope.launch(block = AccountScreenDeleteAccount(deleting, actionError, showDelete)) },
            onDismiss = { showDelete.value = false },
            busy = deleting.value,
        )
    }
}
