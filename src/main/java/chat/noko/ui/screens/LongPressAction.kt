/*
 * Returns a zero-argument callback bound to this receiver's longPress method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.longPressAction(): () -> Unit = this::longPress
