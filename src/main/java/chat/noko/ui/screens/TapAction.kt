/*
 * Returns a zero-argument callback bound to this receiver's tap method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.tapAction(): () -> Unit = this::tap
