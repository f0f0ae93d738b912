/*
 * Adapts an item-based content type function to a list index by looking up items[index].
 */
package chat.noko.ui.components

class PersonaPickerSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
