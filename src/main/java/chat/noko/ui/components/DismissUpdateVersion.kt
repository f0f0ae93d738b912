package chat.noko.ui.components

import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager

/** Stores the latest version of the given update state as the dismissed one. */
internal suspend fun dismissUpdateVersion(state: UpdateManager.UpdateState) =
    SettingsManager.setUpdateDismissedVersion(state.latest)
