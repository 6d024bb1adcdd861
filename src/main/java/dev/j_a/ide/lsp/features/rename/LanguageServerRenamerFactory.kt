/*
 * Offers the IDE a rename handler backed by language servers. The context must have a project, an
 * editor and a file. At least one running server must offer rename for that file, with rename also
 * present in the client capabilities. The editor is only required, never used.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/**
 * Gives the IDE a [LanguageServerChoosingRenamer] where the context has an editor on a file that a
 * rename-capable language server handles.
 */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        // Without an editor, no rename is offered, even when the context holds a file.
        CommonDataKeys.EDITOR.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        // Only whether any server matches is checked here; the renamer receives the whole data
        // context.
        val canRename = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }.isNotEmpty()
        return if (canRename) listOf(LanguageServerChoosingRenamer(dataContext)) else emptyList()
    }
}
