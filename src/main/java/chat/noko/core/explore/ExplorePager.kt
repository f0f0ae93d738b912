package chat.noko.core.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.humanizeException
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cursor paging over one Explore list query ([sort] + [tags]). The observable fields are Compose
 * snapshot state, so a grid reading them recomposes as pages arrive.
 */
class ExplorePager(
    private val api: ExploreApi,
    val sort: ExploreSort,
    val tags: List<String>,
    private val pageSize: Int = 24,
) {
    /** Cards loaded so far, in server order, without repeated ids. */
    var items: List<ExploreCardSummary> by mutableStateOf(emptyList())
        private set

    /** True while a page request is in flight. */
    var loading: Boolean by mutableStateOf(false)
        private set

    /** Display message of the last failed page load, cleared when the next load starts. */
    var error: String? by mutableStateOf(null)
        private set

    /** True once the server returned a page without a next cursor. */
    var endReached: Boolean by mutableStateOf(false)
        private set

    /**
     * Null until the first page arrives; afterwards holds the server's last next cursor.
     */
    private var cursor: String? = null

    /** Loads the next page; does nothing while a load runs or after the last page. */
    suspend fun loadNext() {
        // A call made while a load runs returns at once instead of queuing a second request.
        if (loading || endReached) return
        loading = true
        error = null
        try {
            val page = api.list(sort, tags, cursor, pageSize)
            // Ids already held are skipped so the lazy grid's keys stay unique.
            val held = items.mapTo(HashSet()) { it.id }
            // held.add is false for ids already seen, so repeats inside the page are dropped too.
            // Example: held {a}, page [a, b, b] appends only b.
            items = items + page.cards.filter { held.add(it.id) }
            cursor = page.nextCursor
            // An empty or whitespace-only cursor ends paging for good.
            endReached = page.nextCursor.isBlank()
        } catch (c: CancellationException) {
            // Rethrown so cancellation is not shown as a load error; finally still clears loading.
            throw c
        } catch (t: Throwable) {
            // On failure items and cursor stay unchanged, so the next call retries the same page.
            error = humanizeException(t)
        } finally {
            loading = false
        }
    }
}
