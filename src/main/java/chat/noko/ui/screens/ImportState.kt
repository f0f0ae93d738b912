package chat.noko.ui.screens

/**
 * Import flow states.
 *
 * - DETECTING: format detection in progress
 * - PASSPHRASE: waiting for user to enter passphrase
 * - PREVIEW: showing import preview before confirming
 * - IMPORTING: actual import in progress
 * - ERROR: something went wrong
 */
internal enum class ImportState {
    DETECTING,
    PASSPHRASE,
    PREVIEW,
    IMPORTING,
    ERROR,
}
