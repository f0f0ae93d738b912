/*
 * Returns a zero-argument callback bound to this receiver's toggleOn method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.toggleOnAction(): () -> Unit = this::toggleOn
