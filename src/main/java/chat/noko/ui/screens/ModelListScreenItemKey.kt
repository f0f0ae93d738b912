/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package chat.noko.ui.screens

class ModelListScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
