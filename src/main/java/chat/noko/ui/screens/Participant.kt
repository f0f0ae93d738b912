package chat.noko.ui.screens

/**
 * Both fields may be null.
 */
private data class Participant(
    val name: String?,
    val avatarFileName: String?,
)
