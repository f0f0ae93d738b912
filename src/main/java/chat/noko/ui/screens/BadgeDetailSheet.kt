/*
 * Shows the detail of one profile badge: a tinted circle with the badge icon, then the badge name
 * and its description centred beneath it, all taken from a single BadgeVisual.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.ui.components.badgeToneColors
import chat.noko.ui.util.BadgeVisual
import org.jetbrains.compose.resources.stringResource

/**
 * Content of the bottom sheet that explains a profile badge: its icon in the tone's colours, its
 * name and what it is given for.
 */
@Composable
fun BadgeDetailSheet(visual: BadgeVisual) {
    // badgeToneColors returns a pair for the tone; the first colour fills the circle and the
    // second tints the icon, so both come from the same tone.
    val (container, contentColor) = badgeToneColors(visual.tone)
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 72 dp circle with a centred 36 dp icon leaves an 18 dp band of the container colour on
        // each side of the glyph.
        Box(Modifier.size(72.dp).background(container, CircleShape), contentAlignment = Alignment.Center) {
            // The icon has no content description; the name in the text below is what identifies
            // the badge.
            Icon(visual.icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = contentColor)
        }
        // Name and description are string resources resolved through stringResource; the
        // description is centred and drawn in the muted onSurfaceVariant colour.
        Text(stringResource(visual.label), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(visual.description),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
