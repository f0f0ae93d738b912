/*
 * Returns a zero-argument callback bound to this receiver's reject method.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

fun NokoHaptics.rejectAction(): () -> Unit = this::reject
