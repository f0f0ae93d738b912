/*
 * Lays out a section's title row, optionally led by a 20 dp icon in the primary colour.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Title row at the top of a [NokoSectionCard], with an optional leading icon.
 */
@Composable
fun SectionHeaderRow(icon: ImageVector? = null, title: String, modifier: Modifier = Modifier) {
    // The centred vertical alignment lines up the small icon with the taller title text.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Without an icon, the 8 dp gap is skipped too, so the title starts flush with the row.
        if (icon != null) {
            // The icon is decorative, so its description is null. The title carries the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
        }
        // `titleMedium` keeps headers above the `bodyLarge` row titles in rank.
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}
