package chat.noko.core.explore

import kotlin.comparisons.compareValues

/**
 * Orders by value only; entries with equal counts compare as equal whatever their keys.
 */
class FlaggedTrigramsComparator : Comparator<Map.Entry<String, Int>> {
    /**
     * Same descending order by value.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        // Larger values sort first.
        return compareValues(b.value, a.value)
    }
}
