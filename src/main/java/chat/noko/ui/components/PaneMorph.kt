package chat.noko.ui.components

import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Immutable

/**
 * Shared-transition scope plus the visibility and engagement state of the two panes, so chat-row
 * avatars can morph between the list and the conversation header.
 */
@Immutable
class PaneMorph(
    val scope: SharedTransitionScope,
    val homeVisible: Boolean,
    val chatVisible: Boolean,
    val homeEngaged: Boolean,
    val chatEngaged: Boolean
)
