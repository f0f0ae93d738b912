/*
 * Orders items by the previous comparator first, and on a tie ranks PersonaEntry items by their
 * time in lastChatAt, looked up by id.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/** Breaks ties of [previousComparator] by last chat time, most recent first. */
class PersonaPickerSheetThenByLastChat<T>(
    private val previousComparator: Comparator<T>,
    private val lastChatAt: HashMap<String, Long>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // An id without a recorded time falls back to Long.MIN_VALUE, so entries never chatted
        // with sort last among ties.
        val bLast = lastChatAt[(b as PersonaEntry).id] ?: Long.MIN_VALUE
        val aLast = lastChatAt[(a as PersonaEntry).id] ?: Long.MIN_VALUE
        return compareValues(bLast, aLast)
    }
}
