/*
 * Renders one entry of a lazy list by index: it looks up the MineCard, builds remembered open and
 * delete callbacks, and hands them to MyCharacterCard. Delete only records the card in the shared
 * pendingDelete state, which MyCharactersScreenDeleteCharacter later clears.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.noko.core.api.MineCard

class MyCharactersScreenCardItem(
    private val items: List<MineCard>,
    private val onOpenCharacter: (String) -> Unit,
    private val pendingDelete: MutableState<MineCard?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.
        val card = items[index]
        // Only approved characters can be opened.
        val onOpen = remember(card, onOpenCharacter) {
            { if (card.status == "approved") onOpenCharacter(card.id) }
        }
        // Keyed only on card, because pendingDelete is a constructor property captured here.
        val onDelete = remember(card) { { pendingDelete.value = card } }
        MyCharacterCard(card, onOpen, onDelete)
    }
}
