/*
 * Holds a display label together with its prefix and suffix text.
 */
package chat.noko.ui.screens

internal data class RpFormat(val label: String, val prefix: String, val suffix: String)
