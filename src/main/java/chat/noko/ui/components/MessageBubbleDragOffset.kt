/*
 * Moves the shared swipe offset by one drag delta without animating.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/** Drag to new offset */
internal class MessageBubbleDragOffset(
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val dragAmount: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The delta is added to the current value, so 30f plus a drag of 12f gives 42f. snapTo
        // also stops any spring-back still running.
        swipeOffset.snapTo(swipeOffset.value + dragAmount)
    }
}
