/*
 * Shows the account's passkeys and sessions, loaded together by one reload routine that every
 * action reuses after it changes something. Screen state lives in remembered MutableState objects.
 * The reload helper and the launched delete/revoke jobs all write into the same objects, and busy
 * disables the buttons while such a job runs. Taps on delete or revoke only store a pending item,
 * and the confirm dialogs at the end do the work. Adding a passkey runs the platform ceremony
 * where supported; otherwise it opens a bridge link and shows it as a QR code until the link
 * expires.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyBridgeStart
import chat.noko.core.auth.PasskeyInfo
import chat.noko.core.auth.PasskeyResult
import chat.noko.core.auth.SessionInfo
import chat.noko.core.auth.humanizeAuthException
import chat.noko.core.auth.rememberPasskeyCeremony
import chat.noko.ui.components.ExpressiveQr
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.util.deviceIcon
import chat.noko.ui.util.deviceLabel
import chat.noko.ui.util.relativeTimeLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reloads the passkey and session lists; a failure is shown through [error].
 */
internal suspend fun reloadPasskeysAndSessions(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    passkeys: MutableState<List<PasskeyInfo>>,
    sessions: MutableState<List<SessionInfo>>,
) {
    // The error is cleared first, so a retry starts from the loading view rather than the old
    // message.
    loading.value = true
    error.value = null
    try {
        // The two lists are fetched one after the other. If the passkey call throws, sessions are
        // not fetched, and both lists keep their previous values.
        passkeys.value = AuthManager.listPasskeys()
        sessions.value = AuthManager.listSessions()
    } catch (t: Throwable) {
        error.value = humanizeAuthException(t)
    } finally {
        // Loading is reset in finally, so a failed request still leaves the loading view and shows
        // the error.
        loading.value = false
    }
}

/**
 * Passkeys (list, delete, add), signed-in sessions (list, revoke) and the entry to approve a new
 * device.
 */
@Composable
fun SecurityScreen(onBack: () -> Unit, onApproveNewDevice: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val passkey = rememberPasskeyCeremony()
    val urlOpener = rememberUrlOpener()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val passkeys = remember { mutableStateOf<List<PasskeyInfo>>(emptyList()) }
    val sessions = remember { mutableStateOf<List<SessionInfo>>(emptyList()) }
    // busy is not set here; the delete and revoke jobs receive it and use it to disable every
    // passkey and session button while they run.
    val busy = remember { mutableStateOf(false) }
    val pendingPasskeyDelete = remember { mutableStateOf<PasskeyInfo?>(null) }
    val pendingSessionRevoke = remember { mutableStateOf<SessionInfo?>(null) }
    // Desktop adds a passkey on the phone through a bridge link shown as a QR code.
    val bridge = remember { mutableStateOf<PasskeyBridgeStart?>(null) }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadPasskeysAndSessions(loading, error, passkeys, sessions) }

    NokoScreenScaffold(title = "Security", onBack = onBack) { padding ->
        val err = error.value
        // Loading takes precedence over an error, and an error replaces the whole content,
        // including both lists, until a retry succeeds.
        when {
            loading.value -> NokoLoadingBox(Modifier.fillMaxSize().padding(padding))
            err != null -> NokoErrorRetry(
                err,
                { scope.launch { reloadPasskeysAndSessions(loading, error, passkeys, sessions) } },
                Modifier.fillMaxSize().padding(padding),
            )
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                NokoSectionCard {
                    SectionHeaderRow(Icons.Rounded.Key, "Passkeys")
                    if (passkeys.value.isEmpty()) {
                        Text("No passkeys yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    passkeys.value.forEach { pk ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A passkey with no name is shown as "Passkey".
                                Text(pk.name ?: "Passkey", style = MaterialTheme.typography.bodyLarge)
                                // The "used" part is appended only when last_used_at is present,
                                // for example "Added 2 days ago · used 1 hour ago".
                                Text(
                                    "Added ${relativeTimeLabel(pk.created_at)}" +
                                        (pk.last_used_at?.let { " · used ${relativeTimeLabel(it)}" } ?: ""),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Tapping only records the pending passkey; the confirm dialog below
                            // performs the delete.
                            IconButton(onClick = { haptics.tap(); pendingPasskeyDelete.value = pk }, enabled = !busy.value) {
                                Icon(Icons.Outlined.Delete, contentDescription = "Delete passkey")
                            }
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            haptics.tap()
                            scope.launch {
                                try {
                                    // On a supported device the server's begin payload goes to the
                                    // platform ceremony, and finish is sent only on Success. The
                                    // lists are reloaded whatever the result, so a cancelled
                                    // ceremony just refreshes.
                                    if (passkey.isSupported) {
                                        val res = passkey.create(AuthManager.passkeyRegisterBegin())
                                        if (res is PasskeyResult.Success) AuthManager.passkeyRegisterFinish(res.payloadJson)
                                        reloadPasskeysAndSessions(loading, error, passkeys, sessions)
                                    } else {
                                        // Without platform support, the bridge start is stored to
                                        // show the QR dialog and its URL is also opened directly.
                                        val start = AuthManager.passkeyBridgeStart()
                                        bridge.value = start
                                        urlOpener.open(start.url)
                                    }
                                } catch (t: Throwable) {
                                    // Any failure in either path shows the error view in place of
                                    // the lists.
                                    error.value = humanizeAuthException(t)
                                }
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Add a passkey") }
                }

                NokoSectionCard {
                    SectionHeaderRow(title = "Sessions")
                    sessions.value.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(deviceIcon(s.user_agent), contentDescription = null)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    deviceLabel(s.user_agent) + if (s.current) " (this device)" else "",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    "Active ${relativeTimeLabel(s.last_used_at)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The current session has no revoke button, so this device cannot be
                            // signed out from here.
                            if (!s.current) {
                                TextButton(onClick = { haptics.tap(); pendingSessionRevoke.value = s }, enabled = !busy.value) {
                                    Text("Revoke")
                                }
                            }
                        }
                    }
                }

                NokoSectionCard {
                    // Approval happens on another screen; this row only navigates there through
                    // the callback.
                    SettingMenuItemRow(
                        title = "Approve a new device",
                        subtitle = "Enter the code shown on the device you are signing in",
                        onClick = { haptics.tap(); onApproveNewDevice() },
                        icon = Icons.Rounded.QrCode,
                    )
                }
            }
        }
    }

    // The bridge dialog is shown while bridge holds a start result; Done and dismiss both clear
    // it.
    bridge.value?.let { start ->
        // The link is valid for expires_in seconds; the dialog closes itself then.
        LaunchedEffect(start) {
            // expires_in is in seconds; for example, 300 gives a wait of 300 000 ms. Keying on
            // start restarts the timer for a new link, and the wait is cancelled if the dialog
            // leaves composition first.
            delay(start.expires_in * 1000L)
            bridge.value = null
        }
        NokoConfirmDialog(
            title = { Text("Add a passkey on your phone") },
            message = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ExpressiveQr(start.url, Modifier.size(200.dp))
                    Text("Scan with your phone, then finish there.")
                }
            },
            confirmLabel = "Done",
            onConfirm = {
                bridge.value = null
                scope.launch { reloadPasskeysAndSessions(loading, error, passkeys, sessions) }
            },
            onDismiss = { bridge.value = null },
        )
    }
    // The confirm action launches the delete job with every state it must update, including
    // pendingPasskeyDelete, which clears the pending item itself. Confirm is disabled while busy,
    // so repeated taps cannot start a second job.
    pendingPasskeyDelete.value?.let { pk ->
        NokoConfirmDialog(
            title = { Text("Delete this passkey?") },
            message = { Text("You can no longer sign in with ${pk.name ?: "this passkey"}.") },
            confirmLabel = "Delete",
            onConfirm = {
                scope.launch(
                    block = SecurityScreenDeletePasskey(
                        pk, busy, loading, error, passkeys, sessions, pendingPasskeyDelete,
                    ),
                )
            },
            onDismiss = { pendingPasskeyDelete.value = null },
            destructive = true,
            confirmEnabled = !busy.value,
        )
    }
    // Same pattern for sessions: the revoke job owns clearing pendingSessionRevoke and reloading,
    // and confirm is disabled while busy.
    pendingSessionRevoke.value?.let { s ->
        NokoConfirmDialog(
            title = { Text("Revoke this session?") },
            message = { Text("${deviceLabel(s.user_agent)} is signed out.") },
            confirmLabel = "Revoke",
            onConfirm = {
                scope.launch(
                    block = SecurityScreenRevokeSession(
                        s, busy, loading, error, passkeys, sessions, pendingSessionRevoke,
                    ),
                )
            },
            onDismiss = { pendingSessionRevoke.value = null },
            destructive = true,
            confirmEnabled = !busy.value,
        )
    }
}
