package chat.noko.ui.util

/** Color role for a badge chip tint. */
enum class BadgeTone { PRIMARY, SECONDARY, TERTIARY }
