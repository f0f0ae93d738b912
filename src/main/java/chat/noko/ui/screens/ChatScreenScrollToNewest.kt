/*
 * Scrolls the lazy list to its first item, jumping instantly when reduce motion is on and
 * animating otherwise.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenScrollToNewest(
    private val listState: LazyListState,
    private val reduceMotionDelegate: State<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state is read at call time, so a toggle applies to the next scroll.
        if (reduceMotionDelegate.value) {
            listState.scrollToItem(index = 0)
        } else {
            listState.animateScrollToItem(index = 0)
        }
    }
}
