package chat.noko.ui.screens

import chat.noko.model.ChatSessionMeta
import chat.noko.ui.util.SelectionModeState

/**
 * The checkbox state shown comes from selection.isSelected, so after a toggle the box shows the
 * new membership on the next recomposition.
 */
internal class HomeScreenRecentCheckedChange(

    /** State holder for multi-select mode. */
    private val selection: SelectionModeState,
    /** Session metadata entry; `.id` is the selection key. */
    private val meta: ChatSessionMeta,
) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored, so each call flips the current membership of this session
     * id rather than setting it to the passed value.
     */
    override fun invoke(checked: Boolean) { selection.toggle(meta.id) }
}
