package chat.noko.core

import chat.noko.core.platform.AppPaths
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer
import okio.use

/**
 * Manages avatar images stored in the app's avatars directory.
 * All file operations run on [Dispatchers.Default].
 */
object AvatarStorage {
    /** Returns the [Path] to an avatar file given its [fileName]. */
    fun getPath(fileName: String): Path {
        requireSafeFileName(fileName)
        return AppPaths.avatars.resolve(fileName)
    }

    /**
     * Saves [bytes] as a `.jpg` avatar for the owner identified by [id].
     * Any existing avatar files belonging to [id] are removed first.
     * Returns the saved file name (without directory).
     */
    suspend fun saveBytes(
        bytes: ByteArray,
        id: String,
    ): String =
        withContext(Dispatchers.Default) {
            val fs = AppPaths.fileSystem
            val dir = AppPaths.avatars

            // Remove old avatars for this id
            fs
                .list(dir)
                .filter { it.name.startsWith("avatar_${id}_") && it.name.endsWith(".jpg") }
                .forEach { FileUtils.secureDelete(it) }

            // Save new avatar
            val timestamp = Clock.System.now().toEpochMilliseconds()
            // The timestamp makes each save a new name, e.g. id "42" at 1700000000000 gives
            // "avatar_42_1700000000000.jpg".
            val fileName = "avatar_${id}_$timestamp.jpg"
            val filePath = dir / fileName
            // Old files are already gone here, so if this write fails the owner is left with no
            // avatar.
            fs.sink(filePath).buffer().use { it.write(bytes) }

            // Only the bare name is returned; getPath, readBytes and delete resolve it against the
            // avatars directory again.
            fileName
        }

    /** Reads the avatar file with the given [fileName], or `null` if it doesn't exist or can't be read. */
    suspend fun readBytes(fileName: String): ByteArray? =
        withContext(Dispatchers.Default) {
            requireSafeFileName(fileName)
            val path = AppPaths.avatars.resolve(fileName)
            val fs = AppPaths.fileSystem

            if (!fs.exists(path)) return@withContext null

            // Any failure while reading, including one after the exists check passed, yields null
            // rather than an exception.
            try {
                fs.source(path).buffer().use { it.readByteArray() }
            } catch (_: Throwable) {
                null
            }
        }

    /** Securely deletes the avatar file with the given [fileName]. */
    suspend fun delete(fileName: String) {
        withContext(Dispatchers.Default) {
            requireSafeFileName(fileName)
            FileUtils.secureDelete(AppPaths.avatars.resolve(fileName))
        }
    }

    private fun requireSafeFileName(fileName: String) {
        // Rejecting ".." and '/' keeps a resolved name from leaving the avatars directory, so
        // every caller passing a stored name must get it back unchanged.
        require(!fileName.contains("..") && !fileName.contains('/')) { "Invalid avatar filename" }
    }
}
