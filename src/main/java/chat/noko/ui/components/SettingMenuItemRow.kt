/*
 * Draws a tappable settings row: an optional icon, a title with an optional subtitle, and an end
 * chevron. The whole row is one click target. While `selected` is true, the row gets a tinted
 * rounded background, and its icon, title and chevron take the primary colour. Modifier order sets
 * where the highlight and ripple are clipped and which area responds to taps.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A setting that opens something when tapped. [selected] marks the route open in the right pane
 * of the two-pane settings.
 */
@Composable
fun SettingMenuItemRow(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    selected: Boolean = false,
) {
    // `colors` is read once and reused for every colour choice below.
    val colors = MaterialTheme.colorScheme
    // `accent` tints both the leading icon and the chevron, so both change together when selected.
    val accent = if (selected) colors.primary else colors.onSurfaceVariant
    // `clip` comes before `background` and `clickable`, so the highlight and the press ripple stay
    // inside the 16 dp rounded shape. `padding` comes last, so the padded space is also tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the 16 dp gap is skipped and the text starts at the row edge.
        if (icon != null) {
            // The icon is decorative, since the title beside it names the setting.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = accent)
            // This gap belongs with the icon, so it is skipped when there is none.
            Spacer(Modifier.width(16.dp))
        }
        // Giving the column weight 1 pushes the chevron to the far end, whatever the text length.
        Column(Modifier.weight(1f)) {
            // The title switches to the primary colour only while selected.
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = if (selected) colors.primary else colors.onSurface,
            )
            // A null subtitle leaves the row one line tall.
            if (subtitle != null) {
                // The subtitle stays muted in both states. Only the title and the accents change
                // when selected.
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            }
        }
        // The auto-mirrored arrow points the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = accent)
    }
}
