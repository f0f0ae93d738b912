package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.ui.theme.nokoFieldShape
import kotlinx.coroutines.delay

/**
 * Delete confirmation with a lockout and a typed confirmation phrase.
 *
 * - Initial lockout on the confirm button (visible as a "Delete (5)"
 *   countdown). After it elapses the button shows just the label.
 * - User must type [confirmPhrase] (case-insensitive, trimmed) before
 *   the button enables.
 * - Cancel is available unless [busy] is true.
 *
 * The action is run on [onConfirm]. While [busy] is true the button shows a
 * loading indicator and dismissal is blocked.
 *
 * @param title dialog header, e.g. "Delete 3 chats?"
 * @param body paragraph below the title.
 * @param confirmPhrase string the user must echo (e.g. "delete 3").
 * @param confirmHint short caption above the input, e.g. "Type 'delete 3' to confirm."
 * @param confirmLabel short label for the destructive button ("Delete", "Reset", etc.).
 * @param onConfirm invoked when the user has both waited out the lockout
 *   and typed the phrase and tapped the destructive button.
 * @param onDismiss invoked when the user cancels.
 * @param delaySeconds lockout duration. Defaults to 5.
 * @param busy when true, the confirm CTA shows a spinner and the dialog
 *   ignores cancel taps.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DangerConfirmDialog(
    title: String,
    body: String,
    confirmPhrase: String,
    confirmHint: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    delaySeconds: Int = 5,
    busy: Boolean = false,
) {
    var typed by remember { mutableStateOf("") }
    // Remembered without a key, so delaySeconds is read only on first composition. A later change
    // to it does not restart or alter the lockout.
    var remaining by remember { mutableStateOf(delaySeconds) }

    // Tick the lockout. `LaunchedEffect(Unit)` makes this run once on
    // mount and exit when the composition leaves.
    LaunchedEffect(Unit) {
        while (remaining > 0) {
            // One tick per second. With the default of 5, the label steps "Delete (5)" to "Delete
            // (1)", and the button can enable about 5 s after mount.
            delay(1000)
            remaining -= 1
        }
    }

    // Both sides are trimmed and compared case-insensitively, so typing "  Delete 3 " matches a
    // phrase of "delete 3".
    val phraseMatches = typed.trim().equals(confirmPhrase.trim(), ignoreCase = true)
    // Requires the countdown to sit at exactly zero. Including busy keeps onConfirm from firing
    // again while the action is still running.
    val canConfirm = remaining == 0 && phraseMatches && !busy

    // Back presses and outside taps are dropped while busy, matching the disabled Cancel button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = canConfirm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                // The spinner replaces the label entirely, so no countdown is shown while busy.
                if (busy) {
                    LoadingIndicator(modifier = Modifier.size(16.dp))
                } else {
                    Text(
                        if (remaining > 0) "$confirmLabel ($remaining)" else confirmLabel,
                    )
                }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, enabled = !busy) {
                Text("Cancel")
            }
        },
        icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(body)
                Text(
                    confirmHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Disabled while busy so the phrase can't be edited mid-action. The field shows an
                // error only once something is typed, so an empty field is never flagged.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    shape = nokoFieldShape,
                    isError = typed.isNotEmpty() && !phraseMatches,
                )
            }
        },
    )
}
