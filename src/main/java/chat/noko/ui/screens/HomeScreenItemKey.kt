/*
 * Turns an item-based key function into one indexed over items.
 */
package chat.noko.ui.screens

public class HomeScreenItemKey(private val key: Function1<Any?, Any>,
    private val items: List<*>) : Function1<Int, Any> {
  public override operator fun invoke(index: Int) = key(items[index])
}
