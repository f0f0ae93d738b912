/*
 * Wraps the Material 3 expressive ButtonGroup and ToggleButton so toggle buttons form one
 * connected row. nokoButtonPositionForIndex turns a button's index and the group size into a
 * NokoButtonPosition, and NokoToggleButton uses that position to pick its shape set.
 * NokoToggleButton extends ButtonGroupScope, so it has to be called inside NokoToggleButtonGroup's
 * content, where its animateWidth call applies.
 */
package chat.noko.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonColors
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.material3.ToggleButtonShapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Position of the button at [idx] within a connected group of [total] buttons.
 */
fun nokoButtonPositionForIndex(idx: Int, total: Int): NokoButtonPosition = when {
    // The size check comes first, so a group of zero or one button is always Single; idx 0 with
    // total 1 gives Single, not Leading.
    total <= 1 -> NokoButtonPosition.Single
    idx == 0 -> NokoButtonPosition.Leading
    // With total 3, idx 0 is Leading, idx 1 Middle and idx 2 Trailing; any index outside 0 until
    // total also falls through to Middle.
    idx == total - 1 -> NokoButtonPosition.Trailing
    else -> NokoButtonPosition.Middle
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NokoToggleButtonGroup(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
    content: @Composable ButtonGroupScope.() -> Unit
) {
    ButtonGroup(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        content = content
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ButtonGroupScope.NokoToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    position: NokoButtonPosition,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ToggleButtonDefaults.ContentPadding,
    colors: ToggleButtonColors = ToggleButtonDefaults.toggleButtonColors(),
    content: @Composable RowScope.() -> Unit
) {
    // One remembered source is shared by animateWidth and ToggleButton, so the button's own
    // presses drive its width animation.
    val interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
    // Single keeps standalone toggle shapes, while the other positions get the connected shapes
    // for their slot in the group.
    val shapes = when (position) {
        NokoButtonPosition.Single -> ToggleButtonDefaults.shapes()
        NokoButtonPosition.Leading -> ButtonGroupDefaults.connectedLeadingButtonShapes()
        NokoButtonPosition.Middle -> ButtonGroupDefaults.connectedMiddleButtonShapes()
        NokoButtonPosition.Trailing -> ButtonGroupDefaults.connectedTrailingButtonShapes()
    }
    ToggleButton(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.animateWidth(interactionSource),
        enabled = enabled,
        shapes = shapes,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content
    )
}
