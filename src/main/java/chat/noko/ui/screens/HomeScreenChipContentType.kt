/*
 * Maps a list index to its item's content type by applying the given function to that item.
 */
package chat.noko.ui.screens

class HomeScreenChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
