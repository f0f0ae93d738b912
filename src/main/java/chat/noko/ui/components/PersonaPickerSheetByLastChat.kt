package chat.noko.ui.components

import chat.noko.model.PersonaEntry

/**
 * Orders personas by descending most-recent chat timestamp, sending those
 * without a chat to the bottom.
 */
class PersonaPickerSheetByLastChat(
    private val lastChatAt: HashMap<String, Long>,
) : Comparator<PersonaEntry> {
    /**
     * Compares two personas by descending most-recent chat timestamp.
     *
     * @param a First persona.
     * @param b Second persona.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        // ta reads b and tb reads a, and that swap makes the order descending. A missing timestamp
        // becomes Long.MIN_VALUE, so it sorts after every real time.
        val ta = lastChatAt[b.id] ?: Long.MIN_VALUE
        val tb = lastChatAt[a.id] ?: Long.MIN_VALUE
        // Equal timestamps, including two missing ones, return 0 and leave those personas'
        // relative order to the caller.
        return ta.compareTo(tb)
    }
}
