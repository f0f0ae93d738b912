package chat.noko.core.explore

import kotlin.comparisons.compareValues

class FlaggedTrigramsComparator<T> : Comparator<Map.Entry<String, Int>> {
    /**
     * Same descending order by value; the type parameter T is never used by the comparison.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        // Larger values sort first.
        return compareValues(b.value, a.value)
    }
}
