package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * A running language server, as the features see it.
 */
interface LanguageServerConfiguration<S : LanguageServer> {
    val id: String
    val project: Project
    val descriptor: LanguageServerDescriptor<S>

    /** The server's name and version from its initialize result. */
    val serverInfo: ServerInfo?

    /** The position encoding that the server chose. */
    val positionEncoding: PositionEncoding

    /**
     * True when the server handles [file], offers [serverFeature] (initially or by dynamic registration)
     * and the client capabilities hold [clientFeature] (null: no client condition).
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Sends the request that [request] makes and waits for its answer, null when there is none. */
    suspend fun <T> sendRequestAsync(request: (S) -> CompletableFuture<T>): T?
}
