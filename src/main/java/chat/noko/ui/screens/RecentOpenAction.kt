/*
 * Handles a tap on a recent chat by passing it to onOpenRecentChat, unless selection is active.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.util.SelectionModeState

internal class RecentOpenAction(private val selection: SelectionModeState,
    private val meta: ChatSessionMeta, private val onOpenRecentChat: (ChatSessionMeta) -> Unit) :
    Function0<Unit> {
  public override operator fun invoke() {
    // While selecting, a tap toggles the session instead of opening it.
    if (selection.isActive) selection.toggle(meta.id) else onOpenRecentChat(meta)
  }
}
