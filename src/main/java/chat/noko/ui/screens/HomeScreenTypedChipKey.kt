package chat.noko.ui.screens

import kotlin.Triple
import kotlin.jvm.functions.Function1

// Maps an item index to the key of the item at that index
class HomeScreenTypedChipKey(
    private val key: Function1<Triple<String, String, String>, Any>,
    private val items: List<Triple<String, String, String>>
) : Function1<Int, Any> {
    /**
     * Keys come from the item, not the index, so state follows an item when the list is reordered.
     */
    override fun invoke(index: Int): Any {
        // The key function must give each triple a distinct value, such as its id in first,
        // because duplicate keys make the lazy list throw.
        return key.invoke(items[index])
    }
}
