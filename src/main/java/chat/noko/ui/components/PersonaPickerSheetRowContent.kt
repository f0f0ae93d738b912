/*
 * Builds and returns a composable lambda instead of drawing anything itself, so the caller decides
 * where to invoke it. The lambda lays out a full-width padded row with the avatar first, a fixed
 * gap, then a text column holding the name and, when present, a description.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry

/**
 * Renders the avatar, name, and description of one entry inside the persona picker list.
 */
internal fun PersonaPickerSheetRowContent(entry: PersonaEntry): @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NokoAvatar(entry, Icons.Filled.Person, 40)
        Spacer(Modifier.width(16.dp))
        // Weight 1f gives the column all width left after the avatar and spacer, so long text is
        // cut to fit instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(entry.name, style = MaterialTheme.typography.bodyLarge)
            // Blank or whitespace-only descriptions are skipped, leaving only the name centred
            // beside the avatar.
            if (entry.description.isNotBlank()) {
                // A long description is cut to a single line ending in an ellipsis.
                Text(
                    entry.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
