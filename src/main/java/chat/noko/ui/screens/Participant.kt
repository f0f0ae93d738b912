/*
 * Pairs an optional name with an optional avatar file name.
 */
package chat.noko.ui.screens

internal data class Participant(
    val name: String?,
    val avatarFileName: String?,
)
