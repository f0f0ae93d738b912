/*
 * Starts a device-link sign-in, shows its user code and QR, and polls it, all in one effect keyed
 * on restartKey. The effect stores the start result. It then loops, waiting before each poll,
 * until the deadline passes or a poll reports approved, denied or expired. Every end except
 * approval, and every failure other than a suspension, is written to message. The view reads
 * message before start, so an error replaces the code, and New code bumps restartKey to rerun the
 * effect from a cleared state.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.DeviceStartResult
import chat.noko.core.auth.humanizeAuthException
import chat.noko.ui.components.ExpressiveQr
import kotlin.time.Clock
import kotlinx.coroutines.delay

/**
 * Sign-in by device link, for platforms without passkeys: shows a code (and its QR) to approve
 * on a signed-in device, then polls until it is approved. An approved poll stores the session,
 * the auth state becomes SignedIn and the onboarding screen finishes.
 */
@Composable
internal fun DeviceLinkContent() {
    val clipboard = LocalClipboardManager.current
    // Bumping this cancels the running poll and starts a fresh code request.
    val restartKey = remember { mutableIntStateOf(0) }
    val start = remember { mutableStateOf<DeviceStartResult?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(restartKey.intValue) {
        start.value = null
        message.value = null
        try {
            val s = AuthManager.deviceStart()
            start.value = s
            // expires_in is in seconds; for example, 600 puts the deadline ten minutes after now.
            val deadline = Clock.System.now().toEpochMilliseconds() + s.expires_in * 1000L
            // The server interval is floored at two seconds, so an interval of 1 still waits 2 s
            // before the first poll.
            var interval = maxOf(s.interval, 2)
            while (true) {
                delay(interval * 1000L)
                // The deadline is checked after each wait and before polling, so no poll is sent
                // once it has passed.
                if (Clock.System.now().toEpochMilliseconds() > deadline) {
                    message.value = "The code expired."
                    break
                }
                val r = AuthManager.devicePoll(s.device_code)
                when (r.status) {
                    "approved" -> break
                    "denied" -> { message.value = "The sign-in was denied."; break }
                    "expired" -> { message.value = "The code expired."; break }
                }
                // Any other status keeps polling at the interval from this response, again at
                // least two seconds.
                interval = maxOf(r.interval, 2)
            }
        } catch (t: Throwable) {
            // Cancellation from a restart or from leaving the screen is rethrown, so it never
            // shows as an error message.
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (t is AuthException && t.errorCode == "account_suspended") {
                // A suspended account is handed to the auth manager instead of shown here, so
                // message stays null.
                AuthManager.markSuspended(t.message)
            } else {
                message.value = humanizeAuthException(t)
            }
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Sign in with a device where you are already signed in: open Settings → Account → " +
                "Security → Approve a new device and enter this code.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val s = start.value
        val msg = message.value
        if (msg != null) {
            Text(msg, color = MaterialTheme.colorScheme.error)
            Button(onClick = { restartKey.intValue++ }) { Text("New code") }
        } else if (s == null) {
            Text("Getting a code…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(
                s.user_code,
                style = MaterialTheme.typography.headlineMedium.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.clickable { clipboard.setText(AnnotatedString(s.user_code)) },
            )
            ExpressiveQr(s.user_code, Modifier.size(180.dp))
            Text(
                "Waiting for approval…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
