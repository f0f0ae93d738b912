/*
 * Supplies a content type function that returns null for every item.
 */
package chat.noko.ui.components

object PersonaPickerSheetNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
