package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A flow row that wraps children into lines by their natural width and
 * then sizes every child in a line to the SAME width, so the chips in a
 * line end up identical. The row takes the parent's full max width.
 */
@Composable
fun EqualWidthFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = remember(horizontalSpacing, verticalSpacing) {
            // The policy is remembered per spacing pair, so it is rebuilt only when a spacing
            // changes.
            MeasurePolicy { measurables, constraints ->
                val availableWidth = constraints.maxWidth
                val hs = horizontalSpacing.roundToPx()
                val vs = verticalSpacing.roundToPx()
                // Decide how many items fit per line based on each child's
                // natural (max intrinsic) width. Then every child in a line
                // gets `(availableWidth - totalGap) / line.size`.
                val lines = mutableListOf<List<Measurable>>()
                var currentLine = mutableListOf<Measurable>()
                var currentWidth = 0
                for (m in measurables) {
                    val nat = m.maxIntrinsicWidth(constraints.maxHeight)
                    // The first item in a line adds no leading gap. Later items add one spacing
                    // plus their natural width.
                    val proposed = if (currentLine.isEmpty()) nat else currentWidth + hs + nat
                    // A line is closed only if it already holds something, so a child wider than
                    // the row still gets a line of its own and no line is ever empty.
                    if (currentLine.isNotEmpty() && proposed > availableWidth) {
                        lines += currentLine
                        currentLine = mutableListOf()
                        currentWidth = 0
                    }
                    currentLine += m
                    currentWidth = if (currentLine.size == 1) nat else currentWidth + hs + nat
                }
                if (currentLine.isNotEmpty()) lines += currentLine
                // Now measure each line with equal widths.
                val measured = lines.map { line ->
                    val totalGap = hs * (line.size - 1)
                    // With availableWidth 300, hs 8 and 3 items, each child is (300 - 16) / 3 = 94
                    // px. Integer division leaves any remainder unused at the right. The value is
                    // clamped at 0 when the gaps alone exceed the width.
                    val childW = ((availableWidth - totalGap) / line.size).coerceAtLeast(0)
                    val childConstraints = constraints.copy(
                        minWidth = childW,
                        maxWidth = childW,
                    )
                    line.map { it.measure(childConstraints) }
                }
                val lineHeights = measured.map { line -> line.maxOf { it.height } }
                // With no children there are no lines, and (0 - 1) is clamped so the height is 0
                // rather than minus one spacing.
                val totalHeight = lineHeights.sum() + vs * (measured.size - 1).coerceAtLeast(0)
                layout(
                    width = availableWidth,
                    height = totalHeight.coerceIn(constraints.minHeight, constraints.maxHeight),
                ) {
                    var yCursor = 0
                    measured.forEachIndexed { i, line ->
                        var xCursor = 0
                        line.forEach { p ->
                            // Vertically center each child inside its line.
                            val dy = (lineHeights[i] - p.height) / 2
                            p.placeRelative(xCursor, yCursor + dy)
                            xCursor += p.width + hs
                        }
                        // The spacing is also added after the last line, but the cursor is not
                        // read after the loop.
                        yCursor += lineHeights[i] + vs
                    }
                }
            }
        },
    )
}
