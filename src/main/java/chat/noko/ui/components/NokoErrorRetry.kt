/*
 * Shows an error message stacked over a retry button, both centred in whatever area the caller's
 * modifier gives. The button calls `onRetry` on every tap and never disables itself, so the caller
 * must guard against repeated retries.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_retry
import org.jetbrains.compose.resources.stringResource

/**
 * An error [message] with a button that calls [onRetry].
 */
@Composable
fun NokoErrorRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The centring only has an effect when the caller's modifier gives the column more room than
    // its content needs.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The 24 dp padding on all sides keeps long messages clear of the edges and of the button
        // below.
        Text(
            message,
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Each tap calls `onRetry` directly, with no busy state, so quick double taps reach the
        // caller twice.
        FilledTonalButton(onClick = onRetry) {
            // The label comes from the shared localised resources rather than a literal.
            Text(stringResource(Res.string.common_retry))
        }
    }
}
