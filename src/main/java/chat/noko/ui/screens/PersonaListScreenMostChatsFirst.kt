package chat.noko.ui.screens

import chat.noko.model.PersonaEntry

// Orders entries by chat count, highest first; missing counts are treated as 0.
class PersonaListScreenMostChatsFirst(
    private val chatCounts: Map<PersonaEntry, Int>,
) : Comparator<PersonaEntry> {

    /**
     * Entries with equal counts compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        // Arguments are swapped to sort descending: counts 5 and 2 order the 5-chat entry first.
        return compareValues(chatCounts[b] ?: 0, chatCounts[a] ?: 0)
    }
}
