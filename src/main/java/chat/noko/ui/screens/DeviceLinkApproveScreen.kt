/*
 * Keeps the screen's state in remembered holders, and the code drives the rest. Typing or scanning
 * sets code. An effect keyed on code looks the device up and fills either info or error. The
 * device card with Deny and Approve appears only once info is filled. Approve runs in a coroutine
 * that is given busy, error and done: the holders that disable both buttons, show the error line
 * and swap the form for the confirmation.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.DeviceLinkInfo
import chat.noko.core.auth.humanizeAuthException
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.platform.QrScannerView
import chat.noko.ui.platform.rememberCameraPermission
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.deviceIcon
import chat.noko.ui.util.deviceLabel
import chat.noko.ui.util.relativeTimeLabel
import kotlinx.coroutines.launch

/**
 * Approves (or denies) a device that is signing in by device link: the user enters or scans the
 * code shown on the new device, sees which device asks, and decides.
 */
@Composable
fun DeviceLinkApproveScreen(onBack: () -> Unit) {
    // Coroutines launched from this scope belong to the composition, so they are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val cam = rememberCameraPermission()
    // The permission is read only on the first composition. The camera request coroutine is given
    // this holder, which is what switches the button below to the scanner.
    val granted = remember { mutableStateOf(cam.granted()) }
    val code = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<DeviceLinkInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Once this is true, the column shows only the confirmation text and a Done button.
    val done = remember { mutableStateOf(false) }

    // Looks the code up once it is entered; a changed code clears the earlier answer.
    LaunchedEffect(code.value) {
        info.value = null
        error.value = null
        // Codes under four characters are not looked up, so partial typing sends no request and
        // the card stays hidden.
        if (code.value.length < 4) return@LaunchedEffect
        try {
            // Each keystroke past four characters restarts this effect, and Compose cancels the
            // lookup that was still running for the previous code.
            info.value = AuthManager.deviceLinkInfo(code.value)
        } catch (t: Throwable) {
            // A failed lookup leaves info null, so no buttons appear, and puts the readable
            // message in the error line at the bottom.
            error.value = humanizeAuthException(t)
        }
    }

    NokoScreenScaffold(title = "Approve a new device", onBack = onBack) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (done.value) {
                Text("Device approved. It is signing in now.", style = MaterialTheme.typography.titleMedium)
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                // Returning here skips the rest of the column, including the form and the error
                // line.
                return@Column
            }
            Text(
                "Enter the code shown on the device you are signing in.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (granted.value) {
                // A scanned link carries the code in its "code" query parameter.
                QrScannerView(Modifier.fillMaxWidth().height(240.dp)) { scanned ->
                    code.value = (Regex("[?&]code=([^&]+)").find(scanned)?.groupValues?.get(1) ?: scanned)
                        .trim().uppercase()
                }
            } else {
                // Without permission, this button launches the permission request instead of
                // showing the scanner.
                OutlinedButton(
                    onClick = { scope.launch(block = DeviceLinkApproveScreenRequestCamera(cam, granted)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Scan QR code") }
            }
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.trim().uppercase() },
                label = { Text("Code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The device card and both buttons appear only after a successful lookup for the
            // current code.
            info.value?.let { i ->
                NokoSectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(deviceIcon(i.user_agent), contentDescription = null)
                        Column(Modifier.weight(1f)) {
                            Text(deviceLabel(i.user_agent), style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Asked ${relativeTimeLabel(i.created_at)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = {
                            haptics.reject()
                            // Leaves after the denial is sent, so leaving does not cancel it.
                            val deny = DeviceLinkApproveScreenDeny(code.value)
                            scope.launch { deny(this); onBack() }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.weight(1f),
                    ) { Text("Deny") }
                    Button(
                        onClick = {
                            haptics.confirm()
                            scope.launch(
                                block = DeviceLinkApproveScreenApprove(code.value, busy, error, done),
                            )
                        },
                        enabled = !busy.value,
                        modifier = Modifier.weight(1f),
                    ) { Text("Approve") }
                }
            }
            // Shows whatever error holds. The lookup effect clears it on every new code.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
