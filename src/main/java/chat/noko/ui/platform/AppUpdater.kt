package chat.noko.ui.platform

/**
 * No in-app updater ships on this target.
 * [canSelfUpdate] is false; callers should hide any "Install update" affordance.
 */
class AppUpdater {
    val canSelfUpdate: Boolean = false

    @Suppress("UNUSED_PARAMETER")
    suspend fun downloadAndInstall(url: String, onProgress: (Float) -> Unit): Boolean = false
}
