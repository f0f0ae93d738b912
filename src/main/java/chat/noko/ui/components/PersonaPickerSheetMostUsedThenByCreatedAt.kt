/*
 * Orders items by the previous comparator first, falling back to PersonaEntry creation time only
 * when it reports a tie.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/** Breaks ties of [previousComparator] by creation time, newest first. */
class PersonaPickerSheetMostUsedThenByCreatedAt<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Passing b before a reverses the natural order, so a later createdAt sorts earlier.
        return compareValues((b as PersonaEntry).createdAt, (a as PersonaEntry).createdAt)
    }
}
