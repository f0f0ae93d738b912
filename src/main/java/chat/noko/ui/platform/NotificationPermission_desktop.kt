/*
 * Keeps one NotificationPermission per call site across recompositions; it never prompts.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberNotificationPermission(): NotificationPermission = remember { NotificationPermission() }
