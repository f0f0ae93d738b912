/*
 * Wraps the caller's content in a full-width, 24 dp rounded surface with 16 dp inner padding. It
 * stacks the children vertically with a fixed gap between them. Section headers, rows and dividers
 * are placed inside as separate children.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full-width rounded card grouping a section's header, rows and dividers.
 */
@Composable
fun NokoSectionCard(
    modifier: Modifier = Modifier,
    spacing: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // `fillMaxWidth` is added after the caller's modifier, so the card always spans the width it
    // is given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Children are spaced by `spacing` (12 dp by default), so a divider between two rows ends
        // up 12 dp from each.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}
