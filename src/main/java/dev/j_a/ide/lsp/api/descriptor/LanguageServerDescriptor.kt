package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientConfigurationSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.WorkspaceFoldersSupport
import org.eclipse.lsp4j.services.LanguageServer

/**
 * What a plug-in hands in for one language server: the files it handles, its command line,
 * and the parts of the client it customizes. Plug-ins register descriptors through [EP_NAME].
 */
abstract class LanguageServerDescriptor<S : LanguageServer>(
    /** The server's name, also its id. */
    val name: String,
    /** The interface of the server that the client talks to. */
    val serverInterface: Class<S>,
) {
    /** True when the server handles [file]. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The command line that starts the server, speaking LSP over its standard input and output. */
    abstract fun createCommandLine(): List<String>

    /** The LSP language id of [file]. */
    open fun getLanguageId(file: VirtualFile): String = file.extension ?: "plaintext"

    open val serverSupport: ServerSupport = ServerSupport(Logger.getInstance("#lsp.$name"))

    open val clientCustomization: ClientCustomization = ClientCustomization()

    open val workspaceFolders: WorkspaceFoldersSupport = WorkspaceFoldersSupport()

    open val clientConfiguration: ClientConfigurationSupport = ClientConfigurationSupport()

    override fun toString(): String = name

    class ServerSupport(val logger: Logger)

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<LanguageServerDescriptor<*>> = ExtensionPointName.create("dev.j_a.ide.lsp.serverDescriptor")
    }
}
