package chat.noko.ui.screens.explore

import chat.noko.core.SettingsManager

/**
 * Ends the Explore leg of the guided tour: completed clears only the Explore flag (the chat leg
 * stays armed); skipped clears every pending tour.
 */
internal suspend fun finishExploreTour(completed: Boolean) {
    if (completed) {
        SettingsManager.clearTourExplorePending()
    } else {
        // Skipping here drops the chat leg too, along with any other pending tour.
        SettingsManager.clearAllToursPending()
    }
}
