/*
 * Suspend callback, shaped as a function of a coroutine scope, that copies the settings route
 * stack's size into a shared int state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the current size of [stack] in [lastDepth].
 */
internal class SettingsNavHostRecordDepth(
    private val stack: SnapshotStateList<SettingsRoute>,
    private val lastDepth: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any reader of lastDepth's intValue sees the new size.
        lastDepth.intValue = stack.size
    }
}
