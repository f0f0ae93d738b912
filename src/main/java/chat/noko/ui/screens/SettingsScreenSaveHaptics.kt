package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the haptics setting inside a coroutine. Turning it off gives no haptic feedback; only
 * turning it on triggers toggleOn.
 */
internal class SettingsScreenSaveHaptics(
    private val enabled: Boolean,
    private val haptics: NokoHaptics,
) : suspend (CoroutineScope) -> Unit {
    /**
     * enabled is fixed when this object is built, so a later toggle needs a new instance.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setHapticsEnabled(enabled)
        // Confirm the switch only after the setting has been stored
        if (enabled) haptics.toggleOn()
    }
}
