package chat.noko.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.ui.platform.AppUpdater

/**
 * The "grab the new release" action. When self-update is possible it downloads and installs
 * the update from [url], exposing [downloading]/[progress]/[failed] as observable state;
 * otherwise it just opens [url].
 */
internal class UpdateAction(
    private val url: String,
    private val updater: AppUpdater,
    private val openUrl: (String) -> Unit,
    private val launch: (suspend () -> Unit) -> Unit,
) {
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(-1f)   // -1 until progress is reported
        private set
    var failed by mutableStateOf(false)
        private set

    fun run() {
        // Repeated taps while a download runs are ignored.
        if (downloading) return
        if (!updater.canSelfUpdate) {
            openUrl(url)
            return
        }
        // State is reset before launching so a retry after failure clears the error and shows
        // indeterminate progress again.
        downloading = true
        failed = false
        progress = -1f
        launch {
            val ok = updater.downloadAndInstall(url) { progress = it }
            // failed is set only on a false result; downloading clears either way.
            downloading = false
            if (!ok) failed = true
        }
    }
}
