package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager

/** Clears the dismissed update version, then forces the debug update. */
suspend fun forceDebugUpdate() {
    // Clear the dismissed version so the update prompt can show again.
    SettingsManager.setUpdateDismissedVersion("")
    // Comes after the clear, so the forced update is not still counted as dismissed.
    UpdateManager.debugForce(true, false)
}
