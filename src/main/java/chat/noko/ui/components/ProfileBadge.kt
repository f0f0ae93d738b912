package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.noko.ui.util.BadgeTone
import chat.noko.ui.util.BadgeVisual
import chat.noko.ui.util.badgeVisual

import org.jetbrains.compose.resources.stringResource

/**
 * Horizontal wrap of pills for the badges a profile carries. Nothing is rendered for an empty list or for
 * badge slugs [badgeVisual] doesn't recognize. Tapping a pill reports its [BadgeVisual] to [onBadgeClick].
 * With [iconOnly] each pill shows just its icon in a circle, with the label as content description.
 *
 * The pills resolve their label themselves via [badgeVisual] + `stringResource`.
 */
@Composable
fun ProfileBadgeRow(
    badges: List<String>,
    onBadgeClick: (BadgeVisual) -> Unit,
    modifier: Modifier = Modifier,
    iconOnly: Boolean = false,
) {
    // Recomputed only when the badges list changes; slugs that badgeVisual returns null for are
    // dropped here.
    val visuals = remember(badges) { badges.mapNotNull { badgeVisual(it) } }
    // Returning before FlowRow means an empty or fully unrecognized list takes no space, and the
    // modifier is never applied.
    if (visuals.isEmpty()) return

    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each click lambda is remembered per handler and badge, so a pill gets the same onClick
        // across recompositions unless the handler or its badge changes.
        visuals.forEach { v ->
            ProfileBadgePill(v, iconOnly, remember(onBadgeClick, v) { { onBadgeClick(v) } })
        }
    }
}

/**
 * Container and content colors of a badge tone. Both come from the same tone, so each container
 * is paired with its matching on-color.
 */
@Composable
internal fun badgeToneColors(tone: BadgeTone): Pair<Color, Color> {
    val container = when (tone) {
        BadgeTone.PRIMARY -> MaterialTheme.colorScheme.primaryContainer
        BadgeTone.SECONDARY -> MaterialTheme.colorScheme.secondaryContainer
        BadgeTone.TERTIARY -> MaterialTheme.colorScheme.tertiaryContainer
    }
    val contentColor = when (tone) {
        BadgeTone.PRIMARY -> MaterialTheme.colorScheme.onPrimaryContainer
        BadgeTone.SECONDARY -> MaterialTheme.colorScheme.onSecondaryContainer
        BadgeTone.TERTIARY -> MaterialTheme.colorScheme.onTertiaryContainer
    }
    return container to contentColor
}

@Composable
private fun ProfileBadgePill(visual: BadgeVisual, iconOnly: Boolean, onClick: () -> Unit) {
    val (container, contentColor) = badgeToneColors(visual.tone)
    if (iconOnly) {
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = container,
            contentColor = contentColor,
        ) {
            Box(
                modifier = Modifier.size(38.dp),
                contentAlignment = Alignment.Center,
            ) {
                // In icon-only mode this description is the only place the label appears.
                Icon(
                    imageVector = visual.icon,
                    contentDescription = stringResource(visual.label),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    } else {
        // A 50 percent corner radius gives fully rounded ends at any pill height.
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(50),
            color = container,
            contentColor = contentColor,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description here, since the Text beside it already gives the label and would
                // otherwise be read twice.
                Icon(
                    imageVector = visual.icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    text = stringResource(visual.label),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
