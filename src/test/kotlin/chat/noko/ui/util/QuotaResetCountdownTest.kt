package chat.noko.ui.util

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The quota reset countdown shown on the usage card: time left until the next UTC midnight, as
 * "Resets in Xh Ym", minutes only in the last hour and never "0m".
 */
@OptIn(ExperimentalTestApi::class)
class QuotaResetCountdownTest {

    private fun expected(prefix: String, nowMs: Long): String {
        val sec = secondsUntilUtcMidnight(nowMs)
        val h = sec / 3600
        // Minutes never drop below 1, so "0m" never shows. With 30 s left this gives "1m"; with
        // 5,400 s left it gives h = 1, m = 30, "1h 30m".
        val m = maxOf(1L, (sec % 3600) / 60)
        return if (h > 0) "$prefix${h}h ${m}m" else "$prefix${m}m"
    }

    @Test
    fun countdownAndDurationShowTimeLeftUntilUtcMidnight() = runComposeUiTest {
        // The two reads bracket composition, so the shown text must match the value computed at
        // one of the two ends.
        val before = System.currentTimeMillis()
        setContent {
            Column {
                Text(rememberQuotaResetCountdown(), Modifier.testTag("countdown"))
                Text(rememberQuotaResetDuration(), Modifier.testTag("duration"))
            }
        }
        val after = System.currentTimeMillis()
        fun shown(tag: String) =
            onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }
        // The clock may tick over a minute between the reads; either side is right.
        assertTrue(shown("countdown") in setOf(expected("Resets in ", before), expected("Resets in ", after)), shown("countdown"))
        assertTrue(shown("duration") in setOf(expected("", before), expected("", after)), shown("duration"))
    }

    @Test
    fun resetIsCountedFromUtcMidnight() {
        val day = 86_400_000L
        // At midnight a full day remains; one second before it, one second.
        assertEquals(86_400L, secondsUntilUtcMidnight(20_000 * day))
        assertEquals(1L, secondsUntilUtcMidnight(20_001 * day - 1_000))
        // 5,400,000 ms before midnight is 90 minutes, 5,400 seconds.
        assertEquals(3_600L + 30 * 60, secondsUntilUtcMidnight(20_001 * day - 5_400_000))
    }
}
