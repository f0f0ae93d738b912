package chat.noko.core.platform

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Writable-directory helpers over okio. [files] is the creation-capable
 * "files dir" analogue, rooted at `~/.noko`.
 */
object AppPaths {
    /**
     * Falls back to the working directory when user.home is missing, and creates the directory
     * once on first access.
     */
    private val root: Path by lazy {
        (System.getProperty("user.home") ?: ".").let { "$it/.noko".toPath() }
                .also { FileSystem.SYSTEM.createDirectories(it) }
    }

    val files: Path
        get() = root

    val chats: Path
        get() = root.div("chats")

    /**
     * Avatars share the root rather than a subdirectory, so file names must not collide with other
     * root files.
     */
    val avatars: Path
        get() = root

    val fileSystem: FileSystem = FileSystem.SYSTEM
}
