package chat.noko.ui.platform

/**
 * Handle for the OS notification-permission prompt. On desktop
 * it's already granted, so there is nothing to prompt for.
 */
class NotificationPermission {
    /**
     * A prompt is never needed here, and request always reports granted.
     */
    fun needsPrompt(): Boolean = false
    suspend fun request(): Boolean = true
}
