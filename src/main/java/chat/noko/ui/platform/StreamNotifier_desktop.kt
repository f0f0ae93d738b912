/*
 * Keeps one StreamNotifier per call site across recompositions instead of rebuilding it.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberStreamNotifier(): StreamNotifier = remember { StreamNotifier() }
