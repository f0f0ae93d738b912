/*
 * Draws a random scatter of dots on a Canvas and can slowly scroll them upward in a loop. A
 * private helper builds star lists from value ranges and one shared random generator. The
 * composable remembers two such layers. Each frame it shifts every star's vertical fraction by the
 * animated value times that star's speed and wraps it.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

/** A sparse, layered star scatter: many faint + few bright, some tinted by the theme accent. */
private fun scatter(
    count: Int,
    radius: ClosedFloatingPointRange<Float>,
    alpha: ClosedFloatingPointRange<Float>,
    drift: Float,
    rng: Random,
): List<Star> = List(count) {
    // Positions are fractions later scaled to canvas size. Radius and alpha interpolate linearly
    // within their ranges, so a 1..2.2 range with a draw of 0.5 gives 1.6.
    Star(
        x = rng.nextFloat(),
        y = rng.nextFloat(),
        radius = radius.start + rng.nextFloat() * (radius.endInclusive - radius.start),
        alpha = alpha.start + rng.nextFloat() * (alpha.endInclusive - alpha.start),
        drift = drift,
        tinted = rng.nextFloat() < 0.45f,
    )
}

/**
 * Slow parallax star drift. Two depth layers drift at different speeds and wrap vertically,
 * so there's a constant gentle movement. Pass [reduceMotion] to freeze it (renders the stars
 * statically).
 */
@Composable
fun StarField(modifier: Modifier = Modifier, reduceMotion: Boolean = false) {
    // Remembered so the layout survives recomposition: 56 faint, slow stars plus 22 larger ones at
    // full speed.
    val stars = remember {
        val rng = Random(Random.nextInt())
        scatter(56, 1f..2.2f, 0.10f..0.30f, drift = 0.35f, rng) +
            scatter(22, 2.2f..3.6f, 0.25f..0.55f, drift = 1.0f, rng)
    }
    val accent = MaterialTheme.colorScheme.primary
    val drift = if (reduceMotion) {
        null
    } else {
        // The value climbs from 0 to 1 over 90 seconds, then restarts.
        rememberInfiniteTransition(label = "starfield").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(90_000, easing = LinearEasing), RepeatMode.Restart),
            label = "drift",
        )
    }

    Canvas(modifier) {
        // With reduced motion the value is 0, so the stars stay where they were scattered.
        val t = drift?.value ?: 0f
        // For example, y 0.1 with t 0.5 and drift 1.0 gives -0.4, which mod wraps to 0.6.
        stars.forEach { s ->
            val yy = (s.y - t * s.drift).mod(1f)  // wrap to 0..1
            drawCircle(
                color = if (s.tinted) accent else Color.White,
                radius = s.radius,
                center = Offset(s.x * size.width, yy * size.height),
                alpha = s.alpha,
            )
        }
    }
}
