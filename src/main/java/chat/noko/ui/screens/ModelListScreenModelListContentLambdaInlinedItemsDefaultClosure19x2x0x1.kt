package chat.noko.ui.screens

/**
 * Returns null for every item, giving all rows the same content type.
 */
object ModelListScreenModelListContentLambdaInlinedItemsDefaultClosure19x2x0x1 : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
