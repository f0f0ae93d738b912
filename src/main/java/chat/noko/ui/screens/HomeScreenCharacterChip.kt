/*
 * Renders one chip of a lazy character row by indexing into a list of (id, name, avatar) triples.
 * Selection is shared through the MutableState passed in: a chip counts as selected when that
 * state holds its id, and its tap action is built from that same state. A selected chip gets a
 * primary-colored circular border and a primary-colored name.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.NokoAvatar
import kotlin.Triple

// Item content for the character row: avatar with a selection border and the character name below it
class HomeScreenCharacterChip(
    private val items: List<Triple<String, String, String>>,
    private val entryMap: Map<String, PersonaEntry>,
    private val selectedCharacterId: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items, or items[index] throws; reading selectedCharacterId.value
     * during composition makes each chip recompose when the selection changes.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val (charId, charName, metaAvatar) = items[index]
        val isSelected = selectedCharacterId.value == charId
        // The lookup yields null when entryMap has no entry for this id, so liveAvatar then falls
        // back to metaAvatar.
        val entry = entryMap[charId]
        // Prefer the avatar of the live persona entry over the one stored in the metadata
        val liveAvatar = entry?.avatarFileName ?: metaAvatar
        Column(
            modifier = Modifier
                .width(56.dp)
                .clickable(
                    onClick = remember(isSelected, charId) {
                        // Keyed on isSelected and charId, the action is rebuilt only when either
                        // changes, so it always holds the current selection flag.
                        HomeScreenChipTapAction(
                            isSelected,
                            charId,
                            selectedCharacterId
                        )
                    }
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The border is chained after the clip, so it is drawn on the same 40dp circle; the
            // plain Modifier in the other branch makes then() add nothing.
            val borderMod = if (isSelected) {
                Modifier.border(
                    width = 2.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = CircleShape
                )
            } else {
                Modifier
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .then(borderMod),
                contentAlignment = Alignment.Center
            ) {
                // The size of 40 passed here matches the 40dp box around the avatar.
                NokoAvatar(
                    charName,
                    liveAvatar,
                    Icons.Filled.SmartToy,
                    40
                )
            }
            Spacer(Modifier.height(4.dp))
            // One line with an ellipsis keeps long names within the 56dp column.
            Text(
                text = charName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
    }
}
