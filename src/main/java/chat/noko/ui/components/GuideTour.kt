package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * Records this composable's bounds in root coordinates under [key] in [TourAnchors],
 * so the tour overlay can spotlight it.
 */
fun Modifier.tourAnchor(key: String): Modifier =
    onGloballyPositioned { TourAnchors.bounds[key] = it.boundsInRoot() }

/**
 * Guided-tour spotlight overlay. A full-screen dim layer with a rounded cut-out
 * over the composable that has registered the current step's [TourAnchors] key,
 * plus a small callout card (title / body / Skip / Next) placed near the
 * spotlight. Steps whose anchor isn't registered fall back to a centred,
 * un-spotlit card.
 *
 * [onFinish] receives `true` when the last step is completed and `false` when skipped.
 */
@Composable
fun GuideTourOverlay(
    steps: List<TourStep>,
    nextLabel: String,
    doneLabel: String,
    skipLabel: String,
    onFinish: (completed: Boolean) -> Unit,
) {
    // An empty list shows nothing, and onFinish is never called.
    if (steps.isEmpty()) return
    // Step index survives recreation.
    var index by rememberSaveable { mutableIntStateOf(0) }
    val haptics = rememberNokoHaptics()
    // Clamping keeps a restored index in range if steps shrank since it was saved; with 3 steps a
    // saved 5 reads step 2.
    val step = steps[index.coerceIn(steps.indices)]

    // The overlay's on-screen origin, so the global anchor rects can be localised
    // into this overlay's Canvas space (the overlay may not sit at the window origin).
    var overlayOrigin by remember { mutableStateOf(Offset.Zero) }
    // Anchor bounds are read on each recomposition and translated into this overlay's space.
    // A registered key whose bounds are missing yields null, which drops the cut-out and centres
    // the card, the same as a step with no anchorKey.
    val local: Rect? = step.anchorKey
        ?.let { TourAnchors.bounds[it]?.translate(-overlayOrigin) }

    fun advance() {
        haptics.tap()
        // Only the last step reports completion; index is never raised past lastIndex, so
        // onFinish(true) can fire again on further taps if the caller keeps the overlay shown.
        if (index >= steps.lastIndex) onFinish(true) else index += 1
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayOrigin = it.boundsInRoot().topLeft }
            // Tapping anywhere on the overlay advances the tour.
            .pointerInput(index) { detectTapGestures { advance() } },
    ) {
        val density = LocalDensity.current
        val spotlightPad = 8.dp
        val spotlightRadius = 16.dp
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            // Dim everything, then clear a rounded hole over the target; the offscreen
            // layer lets BlendMode.Clear punch through the dim.
            drawRect(Color.Black.copy(alpha = .68f))
            // The hole grows by the pad on every side, so width and height gain twice the pad; a
            // 100x40px anchor with an 8px pad clears 116x56px.
            local?.let { r ->
                val padPx = spotlightPad.toPx()
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(r.left - padPx, r.top - padPx),
                    size = Size(r.width + padPx * 2, r.height + padPx * 2),
                    cornerRadius = CornerRadius(spotlightRadius.toPx()),
                    blendMode = BlendMode.Clear,
                )
            }
        }

        // Converted to px because the anchor rect is in px and is compared directly with this
        // value.
        val screenHeightPx = with(density) { maxHeight.toPx() }
        // Place the card opposite the spotlight centre: below if it sits in the
        // top half, above otherwise; centre it when there's no anchor on screen.
        val cardAlignment = when {
            local == null -> Modifier.align(Alignment.Center)
            // Comparing the anchor centre with half the overlay height puts the card on the side
            // with more room.
            local.center.y < screenHeightPx / 2f ->
                Modifier.align(Alignment.TopCenter)
                    .padding(top = with(density) { local.bottom.toDp() } + 20.dp)
            else ->
                Modifier.align(Alignment.BottomCenter)
                    .padding(
                        bottom = maxHeight -
                            with(density) { local.top.toDp() } + 20.dp,
                    )
        }

        Surface(
            modifier = cardAlignment
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(step.title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    step.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Skipping reports false, so the caller can tell a skipped tour from a
                    // completed one.
                    TextButton(onClick = { haptics.tap(); onFinish(false) }) {
                        Text(skipLabel)
                    }
                    Spacer(Modifier.weight(1f))
                    // Progress dots.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One dot per step; the current one is drawn larger and in the primary
                        // colour.
                        steps.indices.forEach { i ->
                            Box(
                                modifier = Modifier
                                    .size(if (i == index) 7.dp else 5.dp)
                                    .background(
                                        if (i == index)
                                            MaterialTheme.colorScheme.primary
                                        else
                                            MaterialTheme.colorScheme.outlineVariant,
                                        CircleShape,
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Shares advance() with the overlay tap, so the button and a tap anywhere both
                    // give the same haptic and step change.
                    Button(onClick = ::advance) {
                        // The label switches to doneLabel on the last step, matching the step
                        // where advance() finishes the tour.
                        Text(if (index >= steps.lastIndex) doneLabel else nextLabel)
                    }
                }
            }
        }
    }
}
