package chat.noko.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * In-app guided-tour coordinate registry. Each tourable control reports its screen [bounds]
 * here under one of the keys below.
 */
object TourAnchors {
    /** key -> the control's bounds. */
    val bounds: SnapshotStateMap<String, Rect> = mutableStateMapOf()

    /**
     * Tour steps refer to these strings as anchorKey, so renaming a value breaks lookups in bounds
     * for any step using it.
     */
    const val EXPLORE_FILTERS = "explore_filters"
    const val CHAT_CHARACTER = "chat_character"
    const val CHAT_PERSONA = "chat_persona"
    const val CHAT_INPUT = "chat_input"
    const val CHAT_MENU = "chat_menu"
}
