/*
 * Draws a settings row with an optional icon, a title, an optional description and a trailing
 * switch. The whole row is one toggle target: tapping anywhere calls `onCheckedChange` with the
 * opposite of `checked`. The switch only shows the state and has no handler of its own. When
 * disabled, the toggle ignores taps and the texts and icon fade.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A setting switched on and off by tapping anywhere on the row.
 */
@Composable
fun SettingToggleRow(
    title: String,
    description: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Disabled rows fade their texts like the modifier rows do.
    val alpha = if (enabled) 1f else 0.38f
    // `toggleable` with `Role.Switch` makes the full row one accessible switch. `enabled = false`
    // blocks every tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon fades with the texts, so a disabled row reads as dimmed throughout.
        if (icon != null) {
            // The icon is decorative, since the title names the setting.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
            )
            // This gap belongs with the icon, so it is skipped when there is none.
            Spacer(Modifier.width(16.dp))
        }
        // The weight lets the text take the free width and pushes the switch to the end.
        Column(Modifier.weight(1f)) {
            // The title uses the full `onSurface` colour, faded only by `alpha`.
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
            )
            // A null description leaves the row one line tall.
            if (description != null) {
                // The description uses a muted colour under the same alpha, so it stays below the
                // title in rank in both states.
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
                )
            }
        }
        // The gap keeps long titles from running into the switch.
        Spacer(Modifier.width(16.dp))
        // `onCheckedChange = null` leaves the switch without its own click handling. Taps go to
        // the row's `toggleable` once, instead of being handled twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
