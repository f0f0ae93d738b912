/*
 * Two single-line outlined inputs for form screens, both using the shared field shape and
 * appending the given ShakeController's offset modifier after full width, so a caller can shake
 * either field. Both are fully hoisted: the shown text is always the caller's value. An edit
 * reaches the caller only through the wrapping lambda, which is where each field applies its own
 * rule to the raw text before or instead of forwarding it.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.util.ShakeController
import chat.noko.ui.util.sanitizeNicknameInput

/** Outlined nickname field; input is sanitized before it reaches [onValueChange]. */
@Composable
fun NicknameField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    error: String?,
    shake: ShakeController,
    modifier: Modifier = Modifier,
) {
    // The supporting text shows the error when there is one, otherwise the hint.
    OutlinedTextField(
        value = value,
        onValueChange = { raw -> onValueChange(sanitizeNicknameInput(raw)) },
        modifier = modifier.fillMaxWidth().then(shake.offsetModifier),
        label = { Text(label) },
        supportingText = {
            Text(
                error ?: hint,
                color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        isError = error != null,
        shape = nokoFieldShape,
        singleLine = true,
    )
}

/**
 * Passphrase field that ignores any input longer than 256 characters.
 */
@Composable
fun PassphraseField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    shake: ShakeController,
    isError: Boolean = false,
    supportingText: String? = null,
    modifier: Modifier = Modifier,
) {
    // An edit longer than 256 characters is dropped whole, not cut down, so the field keeps its
    // last accepted value; pasting 300 characters into an empty field leaves it empty. When
    // supportingText is null, the slot gets null and nothing is drawn there.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 256) onValueChange(it) },
        modifier = modifier.fillMaxWidth().then(shake.offsetModifier),
        label = { Text(label) },
        supportingText = supportingText?.let { { Text(it) } },
        isError = isError,
        visualTransformation = PasswordVisualTransformation(),
        shape = nokoFieldShape,
        singleLine = true,
    )
}
