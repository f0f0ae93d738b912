package chat.noko.model

/**
 * Feed sort order, with the [wire] value used for it.
 */
enum class ExploreSort(val wire: String) {
    /**
     * The wire string, not the constant name, is what gets sent.
     */
    Recent("recent"),
    Popular("popular"),
}
