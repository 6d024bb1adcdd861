/*
 * Shows code lenses from language servers as small text blocks above the lines they belong to. The
 * collect method acts only on the file element. It blocks, cancellably, while it asks each server
 * that supports code lenses for this file's lenses. Lenses that lack a command are resolved
 * through the same server, and each lens with a command becomes a block inlay that shows the
 * command's title.
 */
package dev.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.TextDocumentIdentifier

internal class CodeLensHintsCollector(editor: Editor) : FactoryInlayHintsCollector(editor) {

    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        // Other elements are skipped, and returning true lets the traversal go on to the file.
        if (element !is PsiFile) return true

        ThreadingAssertions.assertReadAccess()
        runBlockingCancellable {
            // A file with no virtual file has no URL to send, so nothing is collected.
            val virtualFile = element.virtualFile ?: return@runBlockingCancellable
            val params = CodeLensParams(TextDocumentIdentifier(virtualFile.url))
            LanguageServerManager.getInstance(element.project)
                .serverConfigurations()
                .filter {
                    it.isSupported(virtualFile, ServerFeatures.TextDocument.codeLens, ClientFeatures.TextDocument.codeLens)
                }
                .forEach { configuration ->
                    val codeLenses = configuration.sendRequestAsync {
                        it.textDocumentService.codeLens(params)
                    } ?: return@forEach

                    for (lens in codeLenses) {
                        val resolvedLens =
                            configuration.resolveCodeLens(
                                lens,
                            )

                        // Lenses that have no command even after resolving are dropped, so they
                        // add no inlay.
                        if (resolvedLens != null) {
                            val offset = editor.document.getLineStartOffset(lens.range.start.line)
                            val inlayPresentation = factory.smallText(resolvedLens.command.title)
                            sink.addBlockElement(offset,
                                true,
                                true,
                                0,
                                inlayPresentation)
                        }
                    }
                }
        }

        // Returning false stops the traversal, because the whole file is handled in this one call.
        return false
    }

    // Lenses without a command are resolved on the server; a lens that still has none is dropped
    private suspend fun LanguageServerConfiguration<*>.resolveCodeLens(lens: CodeLens) =
        if (hasCommand(lens)) lens
        else sendRequestAsync {
            it.textDocumentService.resolveCodeLens(lens)
        }?.takeIf(::hasCommand)

    /**
     * A lens counts as having a command only when its command id is non-null. A title alone is not
     * enough.
     */
    private fun hasCommand(lens: CodeLens) = lens.command?.command != null
}
