package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/**
 * Orders personas by descending message count, falling back to zero for
 * personas with no messages.
 */
class PersonaPickerSheetByMessageCount(
    private val messagesWith: HashMap<String, Int>,
) : Comparator<PersonaEntry> {
    /**
     * Compares two personas by descending message count.
     *
     * @param a First persona.
     * @param b Second persona.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int =
        compareValues(messagesWith[b.id] ?: 0, messagesWith[a.id] ?: 0)
}
