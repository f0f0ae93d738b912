/*
 * Runs the shake animation on an Animatable in the caller's scope and exposes its value as a float
 * and as a horizontal offset Modifier; reject plays a haptic cue first.
 */
package chat.noko.ui.util

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShakeController(
    private val scope: CoroutineScope,
    private val haptics: NokoHaptics,
) {
    private val animatable = Animatable(0f)
    val offset: Float get() = animatable.value
    /**
     * The lambda reads the value at placement, so frames move content without recomposition; toInt
     * drops fractional pixels.
     */
    val offsetModifier: Modifier = Modifier.offset { IntOffset(animatable.value.toInt(), 0) }

    fun shake() {
        scope.launch { animatable.shake() }
    }

    fun reject() {
        haptics.reject()
        shake()
    }
}
