/*
 * Adds or removes one row's index in the shared list of selected indices when its checkbox
 * changes.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CharacterImportScreenCharacterCheckedChange(
    private val selected: SnapshotStateList<Int>,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) selected.add(index) else selected.remove(index)
    }
}
