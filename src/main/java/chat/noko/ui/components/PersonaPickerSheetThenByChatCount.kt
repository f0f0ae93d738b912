/*
 * Orders items by the previous comparator first, and on a tie ranks PersonaEntry items by their
 * count in chatsWith, looked up by id.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/** Breaks ties of [previousComparator] by chat count, highest first. */
class PersonaPickerSheetThenByChatCount<T>(
    private val previousComparator: Comparator<T>,
    private val chatsWith: HashMap<String, Int>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // An id missing from chatsWith counts as 0, so an entry with 3 chats sorts before one with
        // none.
        val bCount = chatsWith[(b as PersonaEntry).id] ?: 0
        val aCount = chatsWith[(a as PersonaEntry).id] ?: 0
        return compareValues(bCount, aCount)
    }
}
