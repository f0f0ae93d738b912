/*
 * Wraps an ExplorePager as a suspend function of a CoroutineScope that requests the pager's next
 * page.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.explore.ExplorePager
import kotlinx.coroutines.CoroutineScope

internal class ExploreScreenLoadNextPage(
    private val pager: ExplorePager
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        pager.loadNext()
    }
}
