package chat.noko.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.usage_duration_hours_minutes
import chat.noko.shared.resources.usage_duration_minutes
import chat.noko.shared.resources.usage_resets_in_hours_minutes
import chat.noko.shared.resources.usage_resets_in_minutes
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

const val MIN_VIABLE_REMAINING_MICROS: Long = 2_000L

// Seconds until the next UTC midnight.
fun secondsUntilUtcMidnight(nowMs: Long): Long {
    val secOfDay = (nowMs / 1000) % 86_400L
    // secOfDay is at most 86,399, so the result is 1..86,400; at exactly midnight a full day
    // remains.
    return (86_400L - secOfDay).coerceAtLeast(0L)
}

// Compose hook that surfaces the time until the next UTC midnight and
// refreshes the formatted string every 30 seconds while the caller is on
// screen. The minute count never drops below 1.
@Composable
fun rememberQuotaResetCountdown(): String {
    val (hours, minutes) = rememberQuotaResetHoursMinutes()
    return if (hours > 0) {
        stringResource(Res.string.usage_resets_in_hours_minutes, hours, minutes)
    } else {
        stringResource(Res.string.usage_resets_in_minutes, minutes)
    }
}

// Same as rememberQuotaResetCountdown but formatted with the duration
// strings instead of the "resets in" ones.
@Composable
fun rememberQuotaResetDuration(): String {
    val (hours, minutes) = rememberQuotaResetHoursMinutes()
    return if (hours > 0) {
        stringResource(Res.string.usage_duration_hours_minutes, hours, minutes)
    } else {
        stringResource(Res.string.usage_duration_minutes, minutes)
    }
}

@OptIn(kotlin.time.ExperimentalTime::class)
@Composable
private fun rememberQuotaResetHoursMinutes(): Pair<Int, Int> {
    var nowMs by remember { mutableStateOf(kotlin.time.Clock.System.now().toEpochMilliseconds()) }
    // Keyed on Unit so the loop starts once and is cancelled only when this leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            // The first refresh comes 30 seconds after entering composition; until then the
            // initial clock read is shown.
            delay(30_000)
            nowMs = kotlin.time.Clock.System.now().toEpochMilliseconds()
        }
    }
    val remainingSec = secondsUntilUtcMidnight(nowMs)
    // Example: 5,430 seconds left gives 1 hour and 30 minutes.
    val hours = (remainingSec / 3600L).toInt()
    // Floored to 1 so the label never reads 0 minutes; with 30 seconds left it still shows 1.
    val minutes = ((remainingSec % 3600L) / 60L).toInt().coerceAtLeast(1)
    return hours to minutes
}
