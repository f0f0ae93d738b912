/*
 * Wraps Material's `AlertDialog` with one confirm button and one dismiss button, and gates both by
 * flags. A back press or a tap outside goes through the same `dismissEnabled` check as the cancel
 * button. While an action runs, a caller can therefore lock the dialog open by passing `false`.
 */
package chat.noko.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import org.jetbrains.compose.resources.stringResource

/**
 * A confirm/cancel dialog. It never closes itself: callers clear their own state in [onConfirm]
 * and [onDismiss]. [destructive] paints the confirm button in the error colours.
 */
@Composable
fun NokoConfirmDialog(
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    message: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    dismissLabel: String? = null,
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
) {
    // `onDismissRequest` covers the back gesture and taps outside. Ignoring them while
    // `dismissEnabled` is false stops the dialog from being closed mid-operation.
    AlertDialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        icon = icon,
        title = title,
        text = message,
        confirmButton = {
            if (destructive) {
                // A destructive confirm is a filled button in error colours, so it stands out more
                // than the text-only cancel button.
                Button(
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(confirmLabel) }
            } else {
                // In the non-destructive case both buttons are text buttons, so neither one
                // dominates.
                TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmLabel) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = dismissEnabled) {
                // When no label is given, the shared localised "cancel" string is used.
                Text(dismissLabel ?: stringResource(Res.string.common_cancel))
            }
        },
    )
}
