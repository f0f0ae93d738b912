package chat.noko.ui.components

/**
 * Where a button sits in a connected button group; picks which outer corners are rounded.
 */
enum class NokoButtonPosition { Single, Leading, Middle, Trailing }
