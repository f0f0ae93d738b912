/*
 * Draws one persona row of a lazy list, chosen by index. It reads the entry at that index and
 * compares its id with selectedId to pick the row colour. The row is a full-width clickable
 * Surface whose click handler carries the entry, so a tap hands that exact entry to onSelect.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import chat.noko.model.PersonaEntry

class PersonaPickerSheetItemRow(
    private val items: List<PersonaEntry>,
    private val selectedId: String?,
    private val onSelect: (PersonaEntry) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val isSelected = entry.id == selectedId
        // Keyed on onSelect and entry, this keeps the same click handler object across
        // recompositions until either of them changes.
        val handleClick = remember(onSelect, entry) { PersonaPickerSheetSelectEntry(onSelect, entry) }
        // Selected row is highlighted; the others stay see-through.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = handleClick),
            color =
                if (isSelected) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    Color.Transparent
                },
            content = PersonaPickerSheetRowContent(entry),
        )
    }
}
