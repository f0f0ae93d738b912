package chat.noko.ui.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// No in-app camera on desktop; the scanner is an empty box and
// never reports a result.
@Composable
fun QrScannerView(modifier: Modifier, onResult: (String) -> Unit) {
    // onResult is never called, so callers must offer another way in.
    Box(modifier)
}

/**
 * One CameraPermission is kept across recompositions.
 */
@Composable
fun rememberCameraPermission() = remember { CameraPermission() }
