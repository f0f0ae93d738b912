package chat.noko.ui.screens.explore

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/** Compact count like 1234 -> "1.2k", 2000000 -> "2M"; trims a trailing ".0". */
fun formatCompactCount(n: Long): String = when {
    n >= 1_000_000 -> formatCompactCountScaled(n, 1_000_000, "M")
    n >= 1_000 -> formatCompactCountScaled(n, 1_000, "k")
    else -> n.toString()
}

private fun formatCompactCountScaled(value: Long, divisor: Long, suffix: String): String {
    // This truncates rather than rounds: 1999 gives 19 tenths, so "1.9k".
    val tenths = value * 10 / divisor
    val whole = tenths / 10
    val frac = tenths % 10
    // From ten units up the fraction is dropped, so 15500 gives "15k".
    return if (frac == 0L || whole >= 10) "$whole$suffix" else "$whole.$frac$suffix"
}

/** Whether a card was created less than seven days before [now]; an unparseable timestamp counts as not new. */
fun isNewCard(createdAt: String, now: Instant = Clock.System.now()): Boolean {
    val created = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return false
    // A timestamp later than now also counts as new.
    return now - created < 7.days
}
