package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Ticks once per top-level `Escape` keydown. Holds a single `mutableIntStateOf`.
 */
internal object EscapeSignal {
    // Monotonic counter, incremented (+1) on each `Escape` keydown in the
    // main window; observers react to its changes.
    val ticks: MutableIntState = mutableIntStateOf(0)
}
