/*
 * Turns an item-based content-type function into one indexed over items.
 */
package chat.noko.ui.screens

public class HomeScreenItemContentType(private val contentType: Function1<Any?, Any?>,
    private val items: List<*>) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int) = contentType(items[index])
}
