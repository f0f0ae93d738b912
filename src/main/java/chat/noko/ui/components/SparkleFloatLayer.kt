package chat.noko.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

// Twinkling cross sparkles plus a brand-tinted pulsing landing shadow. Callers own their
// phase/bob animation and just feed these.

/** The default 5-sparkle constellation. */
val HeroSparkles = listOf(
    SparkleSpec(-72f, -40f, 0.00f, 5f),
    SparkleSpec(64f, -58f, 0.22f, 4f),
    SparkleSpec(84f, 10f, 0.41f, 6f),
    SparkleSpec(-58f, 42f, 0.60f, 4f),
    SparkleSpec(10f, -84f, 0.79f, 5f),
)

/**
 * Draws the landing shadow, which scales with the bob (small when sunk low, wider as it lifts),
 * and the twinkling sparkles around the canvas center. [scale] resizes the shadow and the sparkles.
 */
@Composable
fun SparkleFloatLayer(
    brand: Color,
    bob: () -> Float,
    phase: () -> Float,
    modifier: Modifier = Modifier,
    sparkles: List<SparkleSpec> = HeroSparkles,
    scale: Float = 1f,
    hoverLight: Boolean = true,
) {
    Canvas(modifier.fillMaxSize()) {
        val c = center
        if (hoverLight) {
            // Assumes bob runs from -1 to 1; a bob of 0 gives t 0.5, a 57dp by 9dp shadow at scale
            // 1.
            val t = (bob() + 1f) / 2f // 0 sunk → 1 lifted
            val shadowW = (44.dp + 26.dp * t).toPx() * scale
            val shadowH = (7.dp + 4.dp * t).toPx() * scale
            drawOval(
                color = brand,
                topLeft = Offset(c.x - shadowW / 2f, c.y + 76.dp.toPx() * scale - shadowH / 2f),
                size = Size(shadowW, shadowH),
                alpha = 0.10f + 0.14f * t,
            )
        }
        val p = phase()
        sparkles.forEach { s ->
            val lum = (sin((p + s.stagger) * 2f * PI.toFloat()) + 1f) / 2f
            // Near-dark sparkles are skipped entirely rather than drawn at almost zero alpha.
            if (lum < 0.08f) return@forEach
            // Size shrinks to 60% of r at dim points and reaches full r at lum 1, so a 5dp sparkle
            // ranges 3dp to 5dp.
            val arm = s.r.dp.toPx() * scale * (0.6f + 0.4f * lum)
            val pt = Offset(c.x + s.dx.dp.toPx() * scale, c.y + s.dy.dp.toPx() * scale)
            // Two-line cross sparkle in white plus a tiny brand pip.
            // Stroke width and pip radius ignore scale, so lines stay 1.6dp thick at any scale.
            drawLine(Color.White, pt - Offset(0f, arm), pt + Offset(0f, arm), strokeWidth = 1.6.dp.toPx(), cap = StrokeCap.Round, alpha = 0.9f * lum)
            drawLine(Color.White, pt - Offset(arm, 0f), pt + Offset(arm, 0f), strokeWidth = 1.6.dp.toPx(), cap = StrokeCap.Round, alpha = 0.9f * lum)
            drawCircle(brand, radius = 1.6.dp.toPx(), center = pt, alpha = lum)
        }
    }
}
