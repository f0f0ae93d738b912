/*
 * Orders string-to-count entries by count, largest first; equal counts compare as zero.
 */
package chat.noko.core.explore

import kotlin.comparisons.compareValues

class FlaggedWordsComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
