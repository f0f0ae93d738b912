package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Removes every route above the root entry of [stack].
 */
internal class SettingsNavHostPopToRoot(
    private val stack: SnapshotStateList<SettingsRoute>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Pops from the end one at a time; an empty or single-entry stack is left unchanged, keeping
     * the root.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Removing from the end shifts no other entries, and index 0 is never removed, so the root
        // survives.
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
    }
}
