/*
 * Fills its area with the background colour and centres one column: a graphic or icon, a title, a
 * body, an optional detail block and one full-width action button. Nothing here hides it. It stays
 * until the caller stops composing it, usually after `onAction` changes state. The column is
 * capped at 480 dp so text stays readable in wide windows.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A blocking full-window message (integrity, sunset update, suspended account) with one action
 * and no way to dismiss it. [graphic] replaces the icon when given.
 */
@Composable
fun NokoFullScreenMessage(
    icon: ImageVector,
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = MaterialTheme.colorScheme.error,
    detail: String? = null,
    graphic: (@Composable () -> Unit)? = null,
) {
    // The opaque background covers the whole area, so nothing drawn underneath shows through the
    // message.
    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The column is capped at 480 dp and padded by 32 dp. Its children are spaced 16 dp apart,
        // which is why they add no padding of their own.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // When a `graphic` is given, `icon` and `iconTint` are ignored entirely.
            if (graphic != null) {
                // The graphic is drawn at whatever size it sets itself, since this column gives it
                // no size.
                graphic()
            } else {
                // The description is null because the title below already says what the screen is
                // about.
                Icon(icon, contentDescription = null, modifier = Modifier.size(72.dp), tint = iconTint)
            }
            // The title is centred like the body, so wrapped lines stay aligned under the icon.
            Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            // The body uses a muted colour to rank it below the title.
            Text(
                body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Only null hides the detail block. An empty string still draws an empty rounded box.
            if (detail != null) {
                // The detail gets a full-width rounded panel, setting it apart from the body text
                // above.
                Text(
                    detail,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The action spans the full column width, so it is the one obvious thing to tap.
            Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) {
                // The label is the caller's own text, used as given.
                Text(actionLabel)
            }
        }
    }
}
