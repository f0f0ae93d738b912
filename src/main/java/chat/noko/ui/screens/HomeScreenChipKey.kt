/*
 * Maps a list index to its item's non-null key by applying the given function to that item.
 */
package chat.noko.ui.screens

class HomeScreenChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
