package chat.noko.ui.screens

import kotlin.jvm.functions.Function1

// Default content type of an item: none
object HomeScreenTypedChipNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
