/*
 * Drives a single toast pill from NokoToast's shared flow. One long-lived collector writes the
 * text and visibility state, and AnimatedVisibility fades the pill in and out on that state.
 * Because the collector suspends through each display and fade, later messages wait in NokoToast's
 * buffer and do not cut the current one short.
 */
package chat.noko.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.ui.util.motionFadeIn
import chat.noko.ui.util.motionFadeOut
import kotlinx.coroutines.delay

/**
 * Shows [NokoToast] messages one at a time for about 2.5 s as a pill near the bottom edge. The
 * full-size box takes no pointer input, so the screens under it stay usable.
 */
@Composable
internal fun ToastOverlay(modifier: Modifier = Modifier) {
    // Until the stored setting arrives, fades animate as if reduced motion were off.
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    // The text is kept apart from `visible` so it stays on screen while the exit fade runs.
    var current by remember { mutableStateOf<String?>(null) }
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, the collector starts once for the overlay's lifetime. Each message is handled
    // in turn, so three quick messages take about 3 × 2.7 s = 8.1 s with motion on.
    LaunchedEffect(Unit) {
        NokoToast.messages.collect { message ->
            current = message
            visible = true
            // The collector stays suspended here, so a new message cannot replace the text
            // mid-display.
            delay(2_500)
            visible = false
            // Lets the fade-out finish before the next message replaces the text.
            delay(if (reduceMotion) 0L else 200L)
        }
    }
    // The box aligns its only child to the bottom centre, which puts the pill 32 dp above the
    // bottom edge.
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(
            visible = visible,
            enter = motionFadeIn(reduceMotion, 200),
            exit = motionFadeOut(reduceMotion, 200),
            modifier = Modifier.padding(bottom = 32.dp),
        ) {
            Text(
                current.orEmpty(),
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(50))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.inverseOnSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
