package chat.noko.ui.platform

/**
 * Desktop target has no camera permission prompt wired up here.
 * Report denied and let shared UI fall back gracefully.
 */
class CameraPermission {
    fun granted(): Boolean = false

    /**
     * Never shows a prompt; always resolves to false.
     */
    suspend fun request(): Boolean = false
}
