/*
 * Sets a node's accessibility content description to the given unread label, for use as a
 * semantics block.
 */
package chat.noko.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class HomeScreenUnreadSemantics(private val unreadLabel: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = unreadLabel
    }
}
