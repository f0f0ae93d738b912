package chat.noko.ui.components

/** One guided-tour step. [anchorKey] names the control to spotlight, or null. */
data class TourStep(val anchorKey: String?, val title: String, val body: String)
