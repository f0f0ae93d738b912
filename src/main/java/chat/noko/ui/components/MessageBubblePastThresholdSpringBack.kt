/*
 * Returns the bubble to rest once a swipe ends past its threshold. It clears the shared regen
 * progress, then springs the offset to 0.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Reset swipe offset to zero and clear the regen progress */
internal class MessageBubblePastThresholdSpringBack(
	private val swipeOffset: Animatable<Float, AnimationVector1D>,
	private val regenProgressState: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		regenProgressState.value = 0f
		// Stiffness 400f is softer than the default spring, so the return is slower. The call
		// suspends until the offset settles or is interrupted.
		swipeOffset.animateTo(0f, spring(stiffness = 400f))
	}
}
