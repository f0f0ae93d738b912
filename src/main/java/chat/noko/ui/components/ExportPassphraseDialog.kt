/*
 * Shows a modal dialog that asks for an export passphrase twice before exporting exportCount
 * items. The two entries and the current error message live in remembered state. The Export button
 * calls onConfirm with the passphrase only when it has at least 8 characters and matches the
 * confirmation. A failed check sets an error message and calls reject() on a shake controller that
 * both fields share. Dismissing the dialog or pressing Cancel calls onDismiss.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.btn_cancel
import chat.noko.shared.resources.export_dialog_confirm_passphrase
import chat.noko.shared.resources.export_dialog_desc_count
import chat.noko.shared.resources.export_dialog_desc_one
import chat.noko.shared.resources.export_dialog_min_length
import chat.noko.shared.resources.export_dialog_mismatch
import chat.noko.shared.resources.export_dialog_passphrase
import chat.noko.shared.resources.export_dialog_title_count
import chat.noko.shared.resources.export_dialog_title_one
import chat.noko.shared.resources.nav_export
import chat.noko.ui.util.rememberShakeController

import org.jetbrains.compose.resources.stringResource

@Composable
fun ExportPassphraseDialog(
    exportCount: Int,
    onConfirm: (passphrase: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var passphrase by remember { mutableStateOf("") }
    var passphraseConfirm by remember { mutableStateOf("") }
    // Null means no failed check is pending. While it is non-null, both fields show the error
    // state and the confirm field shows the text.
    var error by remember { mutableStateOf<String?>(null) }
    // The same controller goes to both fields, and either failed check calls reject() on it once.
    val shake = rememberShakeController()

    // These strings are resolved here, in composable scope, because the onClick lambda is not
    // composable and cannot call stringResource.
    val errorMinLength = stringResource(Res.string.export_dialog_min_length)
    val errorMismatch = stringResource(Res.string.export_dialog_mismatch)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (exportCount == 1) {
                    stringResource(Res.string.export_dialog_title_one)
                } else {
                    stringResource(Res.string.export_dialog_title_count, exportCount)
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (exportCount == 1) {
                        stringResource(Res.string.export_dialog_desc_one)
                    } else {
                        stringResource(Res.string.export_dialog_desc_count, exportCount)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Editing either field clears the error at once, so the red state lasts only until
                // the next keystroke.
                PassphraseField(
                    value = passphrase,
                    onValueChange = {
                        passphrase = it
                        error = null
                    },
                    label = stringResource(Res.string.export_dialog_passphrase),
                    shake = shake,
                    isError = error != null,
                )
                // Only this field carries supportingText, so the text for either failure appears
                // once, under the confirm field, while both fields turn red.
                PassphraseField(
                    value = passphraseConfirm,
                    onValueChange = {
                        passphraseConfirm = it
                        error = null
                    },
                    label = stringResource(Res.string.export_dialog_confirm_passphrase),
                    shake = shake,
                    isError = error != null,
                    supportingText = error,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // Length is checked before equality, so the entries "abc" and "xyz" show
                        // the minimum-length message, not the mismatch message. Length counts
                        // UTF-16 chars, not user-visible characters.
                        passphrase.length < 8 -> {
                            error = errorMinLength
                            shake.reject()
                        }
                        // This check is reached only when the passphrase is at least 8 characters
                        // long, so a mismatch message never hides a length problem.
                        passphrase != passphraseConfirm -> {
                            error = errorMismatch
                            shake.reject()
                        }
                        else -> onConfirm(passphrase)
                    }
                },
            ) { Text(stringResource(Res.string.nav_export)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.btn_cancel)) }
        },
    )
}
