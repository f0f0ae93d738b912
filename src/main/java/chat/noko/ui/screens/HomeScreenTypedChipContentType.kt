package chat.noko.ui.screens

import kotlin.Triple
import kotlin.jvm.functions.Function1

// Maps an item index to the content type of the item at that index
class HomeScreenTypedChipContentType(
    private val contentType: Function1<Triple<String, String, String>, Any?>,
    private val items: List<Triple<String, String, String>>
) : Function1<Int, Any?> {
    /**
     * Index must be valid for items; an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? {
        // Typed form of HomeScreenChipContentType. Items are character triples, so contentType
        // needs no cast. The index must be valid for items.
        return contentType.invoke(items[index])
    }
}
