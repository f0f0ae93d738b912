/*
 * Suspend action for the stream notifications switch. Turning it on first awaits the notification
 * permission request and saves true only when it is granted. Turning it off saves false without
 * asking. Each saved change comes with the matching haptic.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.NotificationPermission
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSaveStreamNotifications(
    private val value: Boolean,
    private val notifPerm: NotificationPermission,
    private val haptics: NokoHaptics,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (value) {
            // Only enable once the system permission has been granted.
            val granted = notifPerm.request()
            // A denied request saves nothing and plays no haptic, so the stored setting keeps its
            // old value.
            if (granted) {
                haptics.toggleOn()
                SettingsManager.setNokoPolkitStreamNotifications(true)
            }
        } else {
            // Turning off needs no permission, so this path always saves false.
            haptics.toggleOff()
            SettingsManager.setNokoPolkitStreamNotifications(false)
        }
    }
}
