/*
 * Returns null for any item, so all items share one content type.
 */
package chat.noko.ui.screens

object PersonaListScreenNullContentType : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
