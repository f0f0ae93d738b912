/*
 * Turns a per-item key function into an index-based one over items.
 */
package chat.noko.ui.components

class PersonaPickerSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
