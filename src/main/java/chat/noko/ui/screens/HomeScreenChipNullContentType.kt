package chat.noko.ui.screens

// Default content type for lazy list items: always null.
object HomeScreenChipNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
