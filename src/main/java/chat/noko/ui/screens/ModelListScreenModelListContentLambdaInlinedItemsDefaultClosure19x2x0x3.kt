package chat.noko.ui.screens

/**
 * Maps a list position to its item's content type; index must be within items.
 */
class ModelListScreenModelListContentLambdaInlinedItemsDefaultClosure19x2x0x3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int) = contentType(items[p1]) }
