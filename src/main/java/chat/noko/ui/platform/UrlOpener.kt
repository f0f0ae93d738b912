package chat.noko.ui.platform

import java.awt.Desktop
import java.net.URI

/**
 * Desktop browser launcher; a malformed URL or an unsupported platform never throws to the caller.
 */
class UrlOpener {
    fun open(url: String) {
        // Failures to launch the browser are silently ignored
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
}
