/*
 * Keeps one NokoHaptics instance per call site across recompositions.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberNokoHaptics(): NokoHaptics = remember { NokoHaptics() }
