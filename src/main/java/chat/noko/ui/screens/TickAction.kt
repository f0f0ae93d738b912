/*
 * Returns a zero-argument callback bound to this receiver's tick method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.tickAction(): () -> Unit = this::tick
