/*
 * Draws one row of a lazy persona list as a Material card for the item at the given index. Tap and
 * long press are handled by separate action objects built from the selection state, haptics and
 * item. Each action is wrapped in remember, so it is rebuilt only when one of its inputs changes.
 * The card colour shows whether the item is selected. The card body is handed to a content object
 * that also receives the shared delete-target state.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

class PersonaListScreenEntryItem(
    private val items: List<PersonaEntry>,
    private val selection: SelectionModeState,
    private val haptics: NokoHaptics,
    private val onEdit: (String) -> Unit,
    private val type: PersonaType,
    private val deleteTargetState: MutableState<PersonaEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, and it must fall inside items; an index out of range
        // throws.
        val item = items[index]

        // This is read on every recomposition, so the colour follows selection changes.
        val selected = selection.isSelected(item.id)
        val cardModifier = Modifier.fillMaxWidth()

        val longClickAction: () -> Unit = remember(haptics, selection, item) {
            PersonaListScreenEntryLongPressAction(haptics, selection, item)
        }

        // onEdit is part of the key, so a new edit callback produces a new tap action instead of a
        // stale one.
        val clickAction: () -> Unit = remember(selection, item, haptics, onEdit) {
            PersonaListScreenEntryTapAction(selection, item, haptics, onEdit)
        }
        val combinedClickModifier = cardModifier.combinedClickable(
            onLongClick = longClickAction,
            onClick = clickAction,
        )

        val cardColor = if (selected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainer
        }

        Card(
            modifier = combinedClickModifier,
            colors = CardDefaults.cardColors(containerColor = cardColor),
        ) {
            // The content object is created anew on each recomposition and applied to the card's
            // column scope.
            PersonaListScreenEntryCardContent(
                selection, selected, item, type, haptics, deleteTargetState
            ).invoke(this)
        }
    }
}
