package chat.noko.ui.components

import chat.noko.model.PersonaEntry

/** Orders personas newest-created first. */
class PersonaPickerSheetByCreatedAt : Comparator<PersonaEntry> {
    /**
     * Compares two personas by descending creation timestamp.
     *
     * @param a First persona.
     * @param b Second persona.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int =
        b.createdAt.compareTo(a.createdAt)
}
