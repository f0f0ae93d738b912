/*
 * Supplies a content-type function that returns null for every list item.
 */
package chat.noko.ui.screens

object ModelListScreenNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
