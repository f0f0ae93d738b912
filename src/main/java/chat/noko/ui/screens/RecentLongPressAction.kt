/*
 * Handles a long press on a recent chat: plays a haptic tap, then updates the selection by session
 * id.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

internal class RecentLongPressAction(private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val meta: ChatSessionMeta) : Function0<Unit> {
  public override operator fun invoke() {
    haptics.tap()
    // Toggles only while selection is active; otherwise selects.
    if (selection.isActive) selection.toggle(meta.id)
    else selection.select(meta.id)
  }
}
