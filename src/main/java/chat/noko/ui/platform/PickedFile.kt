/*
 * Pairs a picked file's name with its full byte content.
 */
package chat.noko.ui.platform

data class PickedFile(val name: String, val bytes: ByteArray)
