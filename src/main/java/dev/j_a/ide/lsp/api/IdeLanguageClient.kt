package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence

/**
 * The client side of one language server: the documents opened with it.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(document: DocumentUri): Boolean

    /** True when [file] was not managed before. */
    fun manage(file: VirtualFile): Boolean

    /** True when [document] was managed. */
    fun unmanage(document: DocumentUri): Boolean
}
