package chat.noko.ui.screens

import androidx.compose.runtime.MutableIntState

import chat.noko.ui.platform.NotificationPermission
import chat.noko.ui.platform.StreamNotifier

import kotlinx.coroutines.delay

/**
 * Asks for notification permission if needed, counts [notifCountdown] down from 5 to 0 one second
 * per tick, then shows a test notification.
 */
suspend fun notificationCountdown(
    notifPermission: NotificationPermission,
    notifier: StreamNotifier,
    notifCountdown: MutableIntState,
) {
    if (notifPermission.needsPrompt()) {
        // Ask for permission only when a prompt is needed.
        val granted = notifPermission.request()
        // A refused prompt returns early, so neither the countdown nor the notification runs.
        if (!granted) return
    }
    // Count down five seconds before showing the test notification.
    for (i in 5 downTo 1) {
        notifCountdown.intValue = i
        // Five one-second ticks make about five seconds before the notification.
        delay(1000L)
    }
    // Zero is set only after the last delay, so it marks the countdown as finished.
    notifCountdown.intValue = 0
    notifier.show(
        "treatments-test",
        "Treatment",
        "Test stream-complete notification 🛠",
    )
}
