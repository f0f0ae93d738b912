/*
 * Returns a swiped message bubble to rest as a suspend function. It zeroes the shared regen
 * progress, then springs the shared swipe offset back to 0 with the default spring.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Reset swipe offset with the default spring and clear the regen progress */
internal class MessageBubbleDefaultSpringBack(
	private val swipeOffset: Animatable<Float, AnimationVector1D>,
	private val regenProgressState: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// This is cleared first so the progress drops at once rather than after the spring
		// settles.
		regenProgressState.value = 0f
		// animateTo suspends until the offset reaches 0 or another animation on it takes over.
		swipeOffset.animateTo(0f, spring())
	}
}
