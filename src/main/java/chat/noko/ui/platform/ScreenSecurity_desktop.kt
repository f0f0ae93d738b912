/*
 * Keeps the held desktop window's capture exclusion in step with enabled and clears it on
 * disposal; the recents and clipboard options do nothing here.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

@Composable
fun ApplyScreenSecurity(enabled: Boolean) {
    LaunchedEffect(enabled) {
        // If no window is held yet, nothing runs until enabled changes.
        DesktopWindowHolder.window?.let { setWindowExcludedFromCapture(it, enabled) }
    }
    // Never leave the window excluded if this composable leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            DesktopWindowHolder.window?.let { setWindowExcludedFromCapture(it, false) }
        }
    }
}

@Composable fun ApplyHideFromRecents(enabled: Boolean) {}

@Composable fun ApplyClipboardClearOnBackground(enabled: Boolean) {}
