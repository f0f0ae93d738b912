/*
 * Back action for the personas screen; invoking it pops the shared settings route stack.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SettingsNavHostPersonasBack(
    private val stack: SnapshotStateList<SettingsRoute>,
) : () -> Unit {
    override fun invoke() = stack.pop()
}
