/*
 * Shows AWT open and save dialogs and moves whole files in and out as byte arrays. pickImage and
 * pickFile both go through pickViaDialog, which returns null when the dialog is dismissed or
 * reading fails. saveFile reports the same cases as false.
 */
package chat.noko.ui.platform

import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilePicker {
    suspend fun pickImage(): ByteArray? {
        return pickViaDialog(listOf("png", "jpg", "jpeg"))?.bytes
    }

    suspend fun pickFile(extensions: List<String>): PickedFile? {
        return pickViaDialog(extensions)
    }

    suspend fun saveFile(suggestedName: String, bytes: ByteArray): Boolean = withContext(Dispatchers.Default) {
        val dialog = FileDialog(null as Frame?, "Save", FileDialog.SAVE).apply {
            file = suggestedName
        }
        dialog.isVisible = true

        val fileName = dialog.file ?: return@withContext false
        val dir = dialog.directory ?: return@withContext false
        runCatching { File(dir, fileName).writeBytes(bytes) }.isSuccess
    }

    /**
     * Showing the dialog blocks until it closes, so it runs on Dispatchers.Default rather than the
     * caller's thread.
     */
    private suspend fun pickViaDialog(extensions: List<String>): PickedFile? = withContext(Dispatchers.Default) {
        val dialog = FileDialog(null as Frame?, "Open", FileDialog.LOAD).apply {
            if (extensions.isNotEmpty()) {
                // Matching ignores case: photo.JPG gives jpg, and a name with no dot gives an
                // empty extension, which never matches.
                filenameFilter = FilenameFilter { _, name ->
                    val ext = name.substringAfterLast('.', "").lowercase()
                    ext in extensions.map { it.lowercase() }
                }
            }
        }
        dialog.isVisible = true

        val fileName = dialog.file ?: return@withContext null
        val dir = dialog.directory ?: return@withContext null
        runCatching {
            PickedFile(fileName, File(dir, fileName).readBytes())
        }.getOrNull()
    }
}
