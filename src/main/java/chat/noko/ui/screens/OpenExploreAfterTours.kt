package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Marks the tours pending, then opens Explore.
 */
suspend fun openExploreAfterTours(onOpenExplore: () -> Unit) {
    // Stored before Explore opens, so the pending flag is already saved when it appears.
    SettingsManager.setToursPending()
    onOpenExplore()
}
