/*
 * Holds the selected string ids as Compose state; selection mode is active while at least one id
 * is selected.
 */
package chat.noko.ui.util

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class SelectionModeState {
    var selectedIds by mutableStateOf(setOf<String>())

    val isActive: Boolean get() = selectedIds.isNotEmpty()

    fun toggle(id: String) {
        // Each change assigns a new set instead of mutating the old one, so the state write makes
        // readers recompose.
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }

    fun select(id: String) {
        selectedIds = selectedIds + id
    }

    fun clear() {
        selectedIds = emptySet()
    }

    fun isSelected(id: String): Boolean = id in selectedIds
}
