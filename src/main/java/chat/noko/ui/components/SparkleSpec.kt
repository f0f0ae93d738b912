package chat.noko.ui.components

/** A twinkling cross sparkle, positioned (in dp) relative to the canvas center. */
class SparkleSpec(val dx: Float, val dy: Float, val stagger: Float, val r: Float)
