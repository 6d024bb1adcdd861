/*
 * Builds values for the initialize request: a workspace folder named after a virtual file and
 * addressed by its URI, and the full value sets that the client capabilities announce.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag
import org.eclipse.lsp4j.WorkspaceFolder

internal fun createWorkspaceFolder(file: VirtualFile): WorkspaceFolder = WorkspaceFolder(DocumentUri.of(file).toString(), file.name)

/** The value sets that the client capabilities announce: all that lsp4j defines. */
internal object SupportedValueSets {
    // JvmField exposes each list to Java as a plain static field on the object.
    @JvmField
    val symbolKinds: List<SymbolKind> = SymbolKind.entries

    @JvmField
    val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries

    @JvmField
    val symbolTags: List<SymbolTag> = SymbolTag.entries

    @JvmField
    val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
