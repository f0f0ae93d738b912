package chat.noko.ui.components

import androidx.compose.runtime.MutableIntState
import chat.noko.ui.platform.NokoHaptics

/** Reference to the tour's `advance` step, bound to its captured state. */
internal class GuideTourGuideTourOverlayClosure4x2x1x1x4x1(
    val haptics: NokoHaptics,
    val steps: List<TourStep>,
    val onFinish: (Boolean) -> Unit,
    val indexDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The index state is read inside advance at call time, so each invocation acts on the
        // current step.
        advance(haptics, steps, onFinish, indexDelegate)
    }
}
