/*
 * Immutable holder of one star's angle, radius, sweep and glow.
 */
package chat.noko.ui.screens

internal class TrailStar(
    val angle: Float,
    val radius: Float,
    val sweep: Float,
    val glow: Float,
)
