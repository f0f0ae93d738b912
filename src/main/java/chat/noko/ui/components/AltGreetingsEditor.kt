/*
 * Renders an editable list of alternate greetings as a stateless Compose component. The caller
 * owns the list and receives every edit, removal and addition through callbacks keyed by list
 * position. It then passes the updated list back so the component recomposes.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_alt_greeting_label
import chat.noko.shared.resources.explore_submit_alt_greetings_title
import chat.noko.ui.theme.nokoFieldShape
import org.jetbrains.compose.resources.stringResource

/**
 * Greetings are identified only by their index. After onRemove shrinks the caller's list, each
 * later field moves up one index and its label number drops by one.
 */
@Composable
fun AltGreetingsEditor(
    greetings: List<String>,
    onGreetingChange: (Int, String) -> Unit,
    onRemove: (Int) -> Unit,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            text = stringResource(Res.string.explore_submit_alt_greetings_title),
            style = MaterialTheme.typography.titleSmall,
        )

        // Labels number from one, so the greeting at index 0 passes 1 as the label's format
        // argument.
        greetings.forEachIndexed { idx, value ->
            OutlinedTextField(
                value = value,
                // Edits that would exceed 5000 characters are ignored
                onValueChange = { if (it.length <= 5000) onGreetingChange(idx, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp),
                label = {
                    Text(stringResource(Res.string.explore_submit_alt_greeting_label, idx + 1))
                },
                trailingIcon = {
                    IconButton(onClick = { onRemove(idx) }) {
                        // The close icon has a null content description, so the button's purpose
                        // comes only from the icon itself.
                        Icon(Icons.Filled.Close, null)
                    }
                },
                shape = nokoFieldShape,
            )
        }

        FilledTonalButton(onClick = onAdd) {
            // This button only calls onAdd and appends nothing itself; a new field appears once
            // the caller adds an entry to greetings.
            Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
        }
    }
}
