package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Built only inside remember keyed on isSelected and charId, so each tap acts on the selection
 * seen at the last recomposition. Example: a tap on selected "a" clears it; a tap on unselected
 * "b" selects "b".
 */
internal class HomeScreenChipTapAction(

    /** Whether this tile is the currently selected one. */
    private val isSelected: Boolean,
    /** Character id of this tile. */
    private val charId: String,
    /**
     * Tracks the selected character id. Tapping the already-selected
     * tile deselects (sets null); tapping any other tile sets [charId].
     */
    private val selectedCharacterId: MutableState<String?>
) : () -> Unit {
    /**
     * isSelected is captured when this closure is built, so a stale closure toggles based on the
     * old selection rather than the current state.
     */
    override fun invoke() { selectedCharacterId.value = if (isSelected) null else charId }
}
