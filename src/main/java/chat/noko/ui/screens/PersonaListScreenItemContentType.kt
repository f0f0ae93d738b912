/*
 * Turns a per-item content type function into the index-based form a lazy list takes.
 */
package chat.noko.ui.screens

class PersonaListScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
