/*
 * Returns a zero-argument callback bound to this receiver's confirm method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.confirmAction(): () -> Unit = this::confirm
