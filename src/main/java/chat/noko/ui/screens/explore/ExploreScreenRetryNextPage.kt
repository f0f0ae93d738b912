package chat.noko.ui.screens.explore

import chat.noko.core.explore.ExplorePager
import kotlinx.coroutines.CoroutineScope

/**
 * Same body as [ExploreScreenLoadNextPage]: takes a CoroutineScope, ignores it, and asks the pager
 * for the next page.
 */
internal class ExploreScreenRetryNextPage(
    private val pager: ExplorePager
) : suspend (CoroutineScope) -> Unit {
    /**
     * Launched from the footer's Retry button in the screen's coroutine scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        pager.loadNext()
    }
}
