/*
 * Gives each composition one AppUpdater, kept across recompositions by remember.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberAppUpdater(): AppUpdater = remember { AppUpdater() }
