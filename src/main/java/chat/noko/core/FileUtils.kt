package chat.noko.core

import chat.noko.core.platform.AppPaths
import okio.Path

/**
 * File helpers shared by the stores.
 */
object FileUtils {
    /**
     * Overwrites the file at [path] with zeros, then deletes it; a missing file is left alone.
     */
    fun secureDelete(path: Path) {
        val fs = AppPaths.fileSystem
        // Size is read first; a missing file returns here without a delete.
        val size = fs.metadataOrNull(path)?.size ?: return
        // Overwrite failures are swallowed so the delete below still runs.
        runCatching {
            fs.openReadWrite(path).use { handle ->
                val zeros = ByteArray(8192)
                var offset = 0L
                while (offset < size) {
                    // Writes in pieces of at most 8192 bytes; for example, 20000 bytes take 8192,
                    // 8192, then 3616.
                    val n = minOf(zeros.size.toLong(), size - offset).toInt()
                    handle.write(offset, zeros, 0, n)
                    offset += n
                }
                handle.flush()
            }
        }
        fs.delete(path, mustExist = false)
    }
}
