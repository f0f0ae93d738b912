package chat.noko.ui.components.streaming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.flow.collectLatest

/** Ms to drain the remaining buffer. Higher = smoother but more latency. */
private const val DRAIN_MS = 280f

/** Speed EMA responsiveness: how much the speed eases toward its target per 16 ms frame. */
private const val SPEED_EASE = 0.12f

/**
 * Drives a smooth, frame-synced character-by-character reveal of streamed text.
 *
 * Text may arrive in bursts; we drain at speed = backlog / DRAIN_MS so the on-screen pace
 * matches what's buffered. The returned string is the current visible buffer.
 */
@Composable
fun rememberStreamingReveal(text: String): String {
    // Starts empty, so text already present on first composition is revealed from zero rather than
    // shown at once.
    var displayed by remember { mutableStateOf("") }
    val currentText = rememberUpdatedState(text)

    LaunchedEffect(Unit) {
        var revealedLength = 0f
        var speed = 0f
        // collectLatest cancels the running drain when new text arrives; revealedLength and speed
        // live outside it, so the reveal and its speed carry over instead of restarting.
        snapshotFlow { currentText.value }.collectLatest { targetText ->
            val targetLength = targetText.length.toFloat()
            // A shorter target snaps straight to the new text; the loop below then does not run.
            if (revealedLength > targetLength) {
                revealedLength = targetLength
                displayed = targetText
            }
            var last = 0L
            while (revealedLength < targetLength) {
                withFrameMillis { now ->
                    val dt = if (last == 0L) 16f else (now - last).toFloat()
                    last = now
                    val backlog = targetLength - revealedLength
                    val desired = backlog / DRAIN_MS
                    // Ease factor scales with frame time and is capped at 1, so a long frame jumps
                    // to the desired speed without overshooting. Example: backlog 140 gives
                    // desired 0.5 chars/ms; from 0 at dt 16, speed becomes 0.06.
                    speed += (desired - speed) * (SPEED_EASE * (dt / 16f)).coerceAtMost(1f)
                    revealedLength = (revealedLength + speed * dt).coerceAtMost(targetLength)
                    // Truncating to Int shows only whole characters; fractional progress
                    // accumulates in revealedLength.
                    displayed = targetText.substring(0, revealedLength.toInt())
                }
            }
        }
    }

    // The source text may have shrunk since the last frame
    if (displayed.length > text.length) displayed = text
    return displayed
}

/**
 * Strip a known dangling markdown delimiter at the end of the in-flight string, so streaming
 * doesn't briefly render asterisks before they're parsed. Used to keep on-screen text clean.
 */
fun stripTrailingDelimiters(text: String): String {
    // Longer delimiters are checked first so "***" is dropped whole instead of leaving "**". Only
    // one delimiter is removed per call.
    val trailing = listOf("***", "**", "~~", "*", "`")
    for (d in trailing) if (text.endsWith(d)) return text.dropLast(d.length)
    return text
}
