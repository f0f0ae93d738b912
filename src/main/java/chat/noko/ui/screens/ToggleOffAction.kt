/*
 * Returns a zero-argument callback bound to this receiver's toggleOff method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.toggleOffAction(): () -> Unit = this::toggleOff
