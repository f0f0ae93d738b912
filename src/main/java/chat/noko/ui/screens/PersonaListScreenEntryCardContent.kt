/*
 * Lays out a single list card as one row: avatar, a text column that takes the remaining width,
 * and a trailing control. All its inputs are fixed at construction, including whether the entry is
 * selected, so the caller builds a new instance to show a change. The trailing control depends on
 * selection mode. Checkbox changes go to the selection state, and the delete button hands the
 * entry to deleteTargetState through a click handler instead of deleting anything itself.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * Content of one persona/character card: avatar, name, two lines of description, and a checkbox
 * in selection mode or a delete button otherwise.
 */
internal class PersonaListScreenEntryCardContent(
    private val selection: SelectionModeState,
    private val selected: Boolean,
    private val item: PersonaEntry,
    private val type: PersonaType,
    private val haptics: NokoHaptics,
    private val deleteTargetState: MutableState<PersonaEntry?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * This is a plain override of a composable function type. The scope parameter is not used; the
     * layout is built from its own Row.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The character or person icon appears in the 48-size avatar, and which icon is chosen
            // depends only on type.
            NokoAvatar(item, if (type == PersonaType.CHARACTER) Icons.Filled.Face else Icons.Filled.Person, 48)
            // The weighted column absorbs the leftover width, so a long name is ellipsized instead
            // of pushing the trailing control off the card.
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank description is left out entirely, so the card shrinks to the single name
                // line.
                if (item.description.isNotBlank()) {
                    Text(
                        item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The checked value comes from the selected flag passed in, not from a read of
            // selection, so it updates only when the caller rebuilds this content.
            if (selection.isActive) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = PersonaListScreenEntryCheckedChange(selection, item),
                )
            } else {
                // The entry and deleteTargetState go to the click handler. In PersonaListScreen a
                // non-null deleteTarget opens the delete confirmation.
                IconButton(onClick = PersonaListScreenAskDeleteEntry(haptics, item, deleteTargetState)) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete ${item.name}")
                }
            }
        }
    }
}
