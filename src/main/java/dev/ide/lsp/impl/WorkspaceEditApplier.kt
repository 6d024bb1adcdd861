/*
 * Turns a server's WorkspaceEdit into changes to IDE documents and files. When documentChanges is
 * present, it is applied in order, text edits mixed with create, rename and delete operations, and
 * changes is ignored; otherwise the per-URI changes map is used. Text edits convert LSP ranges to
 * offsets with the server's position encoding and save the document afterwards. File operations
 * follow the LSP overwrite, ignoreIfExists, ignoreIfNotExists and recursive options and raise an
 * error otherwise.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Applies a server's [WorkspaceEdit] to documents and files; runs inside a write command on the EDT.
 */
internal object WorkspaceEditApplier {
    fun applyWorkspaceEdit(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        if (documentChanges != null) {
            for (change in documentChanges) {
                if (change.isLeft) {
                    applyTextEdits(positionEncoding, change.left.textDocument.uri, change.left.edits)
                } else {
                    applyResourceOperation(change.right)
                }
            }
        } else {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(positionEncoding, uri, edits) }
        }
    }

    /** Computes all offsets first, then applies the edits from the end; inserts at one offset keep their order. */
    private fun applyTextEdits(positionEncoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        // The URI is resolved through VirtualFileManager; a file it cannot find ends the edit with
        // an error.
        val file = findFile(uri) ?: error("No file $uri")
        val documentManager = FileDocumentManager.getInstance()
        val document = documentManager.getDocument(file) ?: error("No document for $uri")
        // Applying from the highest start offset keeps earlier offsets valid: an edit at 10 goes
        // before one at 2. Two inserts at 5, A then B, are reversed to B, A, and the stable sort
        // keeps that, so B then A inserted at 5 read "AB".
        edits.map { rangeToTextRange(positionEncoding, document, it.range) to it.newText }
            .asReversed()
            .sortedByDescending { (range, _) -> range.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
        // Saved so that the file on disk matches the edited document.
        documentManager.saveDocument(document)
    }

    private fun applyResourceOperation(operation: ResourceOperation) {
        // The when has no else, so any other operation type does nothing.
        when (operation) {
            is CreateFile -> createFile(operation)
            is RenameFile -> renameFile(operation)
            is DeleteFile -> deleteFile(operation)
        }
    }

    private fun createFile(operation: CreateFile) {
        val existing = findFile(operation.uri)
        // A missing file is created along with its directories; an existing one is emptied with
        // overwrite, left as is with ignoreIfExists, and otherwise an error. overwrite is checked
        // first, so it wins when both are set.
        when {
            existing == null -> {
                val path = Path.of(URI(operation.uri))
                findOrCreateDirectory(path.parent).createChildData(this, path.fileName.toString())
            }
            operation.options?.overwrite == true -> {
                val documentManager = FileDocumentManager.getInstance()
                val document = documentManager.getDocument(existing) ?: error("No document for ${operation.uri}")
                document.setText("")
                documentManager.saveDocument(document)
            }
            operation.options?.ignoreIfExists != true -> error("${operation.uri} exists")
        }
    }

    private fun renameFile(operation: RenameFile) {
        val file = findFile(operation.oldUri) ?: error("No file ${operation.oldUri}")
        val target = findFile(operation.newUri)
        // With an existing target, overwrite deletes it first and ignoreIfExists skips the whole
        // rename; anything else is an error.
        if (target != null) {
            when {
                operation.options?.overwrite == true -> target.delete(this)
                operation.options?.ignoreIfExists == true -> return
                else -> error("${operation.newUri} exists")
            }
        }
        val path = Path.of(URI(operation.newUri))
        val parent = findOrCreateDirectory(path.parent)
        // Each step runs only when needed: a/x.ts to b/y.ts moves the file to b, then renames it
        // to y.ts.
        if (file.parent != parent) file.move(this, parent)
        if (file.name != path.fileName.toString()) file.rename(this, path.fileName.toString())
    }

    private fun deleteFile(operation: DeleteFile) {
        val file = findFile(operation.uri)
        if (file == null) {
            if (operation.options?.ignoreIfNotExists == true) return
            error("No file ${operation.uri}")
        }
        // Without recursive, a directory may only be deleted when it is empty on disk.
        if (file.isDirectory && operation.options?.recursive != true) {
            Files.list(file.toNioPath()).use { check(it.findAny().isEmpty) { "${operation.uri} is not empty" } }
        }
        file.delete(this)
    }

    private fun findFile(uri: String): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri)

    /**
     * Creates missing ancestors from the top down: for /p/a/b with only /p present, a is created
     * and then b.
     */
    private fun findOrCreateDirectory(path: Path): VirtualFile =
        LocalFileSystem.getInstance().findFileByNioFile(path)
            ?: findOrCreateDirectory(path.parent).createChildDirectory(this, path.fileName.toString())
}
