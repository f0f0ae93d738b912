package chat.noko.ui.screens.explore

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.core.api.ExploreApi
import chat.noko.core.explore.ExplorePager
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreSort
import chat.noko.model.ExploreTagCategory

/**
 * The Explore tab's list state, held by [ExploreTab] so the grid, its pages and scroll position
 * survive a trip to detail, filter or submit.
 */
internal class ExploreListState(val api: ExploreApi) {
    /** Tag taxonomy, null until loaded. */
    var taxonomy: List<ExploreTagCategory>? by mutableStateOf(null)

    /** Tag slugs the list is filtered by. */
    var selectedTags: Set<String> by mutableStateOf(emptySet())

    /** List order. */
    var sort: ExploreSort by mutableStateOf(ExploreSort.Recent)

    /** Full cards already fetched by the detail, by id, so a re-opened card shows at once. */
    val cardCache: MutableMap<String, ExploreCard> = mutableStateMapOf()

    /** Scroll position of the grid. */
    val gridState = LazyGridState()

    /**
     * Cached across recompositions. It is replaced only when sort or tags change.
     */
    private var heldPager: ExplorePager? = null

    /** The pager for the current sort and tags; a new one when either changed. */
    val pager: ExplorePager
        get() {
            // Sorted so the comparison ignores set order. For example, {b, a} and {a, b} both give
            // [a, b] and reuse the same pager.
            val tags = selectedTags.sorted()
            val cur = heldPager
            // Reusing the pager keeps its loaded pages, error and end flag.
            if (cur != null && cur.sort == sort && cur.tags == tags) return cur
            // A new pager starts with no items. Its first page is loaded by the grid footer.
            return ExplorePager(api, sort, tags).also { heldPager = it }
        }
}
