package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that handles Escape while tab 1 is selected — closes the
 * zen mode when active, otherwise routes the user back to tab 0.
 */
internal class NokoTabShellEscapeCollector(
    private val selectedTab: MutableIntState,
    private val zenMode: MutableState<Boolean>,
) : FlowCollector<Int> {
    /**
     * The emitted value itself is ignored; each emission counts as one Escape press.
     */
    override suspend fun emit(value: Int) {
        // Escape on any other tab does nothing here.
        if (selectedTab.intValue == 1) {
            // Zen mode is left first, so a second Escape is needed to return to tab 0.
            if (zenMode.value) {
                zenMode.value = false
            } else {
                // The tab is set directly rather than through onTabSelected, so leaving Chats with
                // Escape never bumps the home refresh key.
                selectedTab.intValue = 0
            }
        }
    }
}
