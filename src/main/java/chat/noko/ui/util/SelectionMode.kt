/*
 * Creates one SelectionModeState and keeps it across recompositions.
 */
package chat.noko.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberSelectionMode(): SelectionModeState {
    return remember { SelectionModeState() }
}
