/*
 * Supplies composables a UrlOpener that survives recomposition.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * One instance per call site, kept while in composition.
 */
@Composable
fun rememberUrlOpener(): UrlOpener = remember { UrlOpener() }
