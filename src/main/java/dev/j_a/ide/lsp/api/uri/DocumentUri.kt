/*
 * Normalizes document URIs so that one file yields one value. File URIs are rebuilt from an
 * absolute, normalized path and lose any trailing slash, while other schemes are kept verbatim.
 * Equality and hashing use only that string.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/**
 * The URI of a document as the servers know it. The same file gives equal values whichever way it was made.
 */
class DocumentUri private constructor(private val uri: String) {
    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(uri)

    override fun equals(other: Any?): Boolean = other is DocumentUri && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()

    override fun toString(): String = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile): DocumentUri = of(file.toNioPath())

        @JvmStatic
        fun of(uri: String): DocumentUri {
            val parsed = runCatching { URI(uri) }.getOrNull()
            if (parsed == null && uri.startsWith("file://")) return of(Path.of(uri.removePrefix("file://")))
            if (parsed?.scheme != "file") return DocumentUri(uri)
            return of(Path.of(parsed))
        }

        private fun of(path: Path): DocumentUri = DocumentUri(path.toAbsolutePath().normalize().toUri().toString().removeSuffix("/"))
    }
}
