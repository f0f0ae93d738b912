/*
 * Adapts a per-item content type function into an index lookup over items.
 */
package chat.noko.ui.screens

class ModelListScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
