/*
 * A process-wide slot for one AWT window; @Volatile makes a write on one thread visible to reads
 * on others.
 */
package chat.noko.ui.platform

import java.awt.Window

object DesktopWindowHolder {
    @Volatile var window: Window? = null
}
