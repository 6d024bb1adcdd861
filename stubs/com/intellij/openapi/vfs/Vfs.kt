// Stand-in for the IntelliJ Platform API: files on the local disk.
package com.intellij.openapi.vfs

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Made only by [LocalFileSystem]: one object a path, which follows its file's renames and moves. */
class VirtualFile internal constructor(@Volatile internal var nio: Path) {
    val url: String get() = "file://$path"
    /**
     * Uses the system's separator, so on Windows it holds backslashes, while platform VFS paths
     * always use forward slashes.
     */
    val path: String get() = nio.toString()
    val name: String get() = nio.fileName?.toString().orEmpty()
    val extension: String? get() = if ('.' in name) name.substringAfterLast('.') else null
    val parent: VirtualFile? get() = nio.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    val isDirectory: Boolean get() = Files.isDirectory(nio)

    var isWritable: Boolean = true

    fun exists(): Boolean = Files.exists(nio)
    fun toNioPath(): Path = nio
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    fun createChildData(requestor: Any?, name: String) = found(Files.createFile(nio.resolve(name)))
    fun createChildDirectory(requestor: Any?, name: String) = found(Files.createDirectory(nio.resolve(name)))
    fun rename(requestor: Any?, newName: String) = moveTo(nio.resolveSibling(newName))
    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.nio.resolve(name))

    /**
     * Disk changes here need no write action and send no VFS events, though the platform requires
     * the first and sends the second.
     */
    fun delete(requestor: Any?) {
        Files.walk(nio).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        LocalFileSystem.getInstance().deleted(nio)
    }

    private fun moveTo(target: Path) {
        val from = nio
        Files.move(from, target)
        LocalFileSystem.getInstance().moved(from, target)
    }

    private fun found(path: Path): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!

    override fun equals(other: Any?) = other is VirtualFile && other.nio == nio
    override fun hashCode() = nio.hashCode()
    override fun toString() = url
}

class LocalFileSystem private constructor() {
    private val files = HashMap<Path, VirtualFile>()

    fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

    fun findFileByNioFile(path: Path): VirtualFile? {
        val p = path.toAbsolutePath().normalize()
        if (!Files.exists(p)) return null
        return synchronized(files) { files.getOrPut(p) { VirtualFile(p) } }
    }

    internal fun moved(from: Path, to: Path) = synchronized(files) {
        for ((path, file) in files.filterKeys { it.startsWith(from) }) {
            files.remove(path)
            file.nio = to.resolve(from.relativize(path))
            files[file.nio] = file
        }
    }

    internal fun deleted(path: Path) = synchronized(files) { files.keys.removeIf { it.startsWith(path) } }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? {
        // Only file URLs resolve here; the platform also resolves other file systems, such as jar
        // URLs.
        if (!url.startsWith("file:")) return null
        val path = runCatching { Paths.get(URI(url)) }.getOrElse { Paths.get(url.removePrefix("file://")) }
        return LocalFileSystem.getInstance().findFileByNioFile(path)
    }

    fun refreshAndFindFileByUrl(url: String) = findFileByUrl(url)

    companion object {
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
