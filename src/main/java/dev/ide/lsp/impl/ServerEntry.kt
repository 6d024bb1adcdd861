/*
 * Holds one initialized server's configuration and keeps the server in step with the IDE documents
 * opened with it. openDocument sends didOpen at version 1 and attaches a shared listener, which
 * sends each later change as the whole text with a raised version. closeDocument and
 * forgetDocuments detach that listener. Requests go through sendRequestAsync, which gets the
 * server from the holder; requestPartialResults registers a task in the wrapper under a fresh
 * token so the batches for that token reach its channel.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * A started server: its configuration, and the documents opened with it.
 */
internal class ServerEntry<S : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<S>,
    private val holder: ServerHolder<S>,
    val wrapper: LanguageServerWrapper<S>,
    val client: LanguageClientImpl,
    private val clientCapabilities: ClientCapabilities,
    initializeResult: InitializeResult,
) : LanguageServerConfiguration<S> {
    override val id: String = descriptor.name
    override val serverInfo: ServerInfo? = initializeResult.serverInfo
    /**
     * Taken from the capabilities the server returned from initialize.
     */
    override val positionEncoding: PositionEncoding = PositionEncoding.fromLsp(initializeResult.capabilities.positionEncoding)
    private val capabilities = initializeResult.capabilities
    private val documents = ConcurrentHashMap<DocumentUri, Document>()
    private val versions = ConcurrentHashMap<DocumentUri, Int>()

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            // Finds the URI by scanning open documents by identity; changes to documents not
            // opened here are ignored.
            val uri = documents.entries.firstOrNull { it.value === event.document }?.key ?: return
            // merge adds one to the stored version: after didOpen at 1, the first change sends 2
            // and the next sends 3.
            val version = versions.merge(uri, 1, Int::plus)!!
            // Each change sends the full document text, not a ranged edit.
            wrapper.languageServer.textDocumentService.didChange(
                DidChangeTextDocumentParams(
                    VersionedTextDocumentIdentifier(uri.toString(), version),
                    listOf(TextDocumentContentChangeEvent(event.document.text)),
                ),
            )
        }
    }

    /**
     * All three must hold: the descriptor handles the file; the feature is either declared at
     * initialize or registered later for the file's language id; and the client feature is absent
     * or announced.
     */
    override fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        descriptor.isSupported(file) &&
            (serverFeature.isPresentIn(capabilities) ||
                client.serverCapabilities.isRegistered(serverFeature, file, descriptor.getLanguageId(file))) &&
            (clientFeature == null || clientCapabilities.contains(clientFeature))

    /**
     * The server comes from ServerRequestCall on the holder; the cast is unchecked because that
     * result is not typed S. A future completing with null gives null.
     */
    override suspend fun <T> sendRequestAsync(request: (S) -> CompletableFuture<T>): T? {
        @Suppress("UNCHECKED_CAST")
        val server = ServerRequestCall(holder)() as S
        return request(server).await()
    }

    /**
     * Sends [params] with a new partial-result token; the results, partial and final, arrive in order in the returned channel,
     * which closes when they end or the request fails.
     */
    fun <P : PartialResultParams, T> requestPartialResults(
        params: P,
        elementType: Class<T>,
        request: (S, P) -> CompletableFuture<out List<T>?>,
    ): ReceiveChannel<T> {
        val token = client.workDoneSequence.next()
        params.partialResultToken = token
        // The capacity is unlimited, so trySend fails only once the channel is closed.
        val channel = Channel<T>(Channel.UNLIMITED)
        // The task scope runs on a view of Default limited to one coroutine at a time and is a
        // child of the wrapper's scope, so it ends when the server stops.
        val task = PartialResultTask(wrapper.coroutineScope + Dispatchers.Default.limitedParallelism(1), channel, elementType)
        wrapper.progressTasks[token] = task
        task.coroutineScope.launch {
            try {
                PartialResultCollector(
                    block = { _ ->
                        sendRequestAsync { server -> request(server, params) }?.forEach { channel.trySend(it) }
                        channel.close()
                    },
                    params = params,
                    channel = channel,
                )(this)
            } finally {
                // The token is removed however the request ends, including failure or
                // cancellation.
                wrapper.progressTasks.remove(token)
            }
        }
        return channel
    }

    /** Opens [file] with the server, once, when the server handles it. */
    suspend fun openDocument(file: VirtualFile) = withContext(Dispatchers.EDT) {
        // Runs on the EDT. Unsupported files, files without a document and files that
        // client.manage refuses are skipped, which makes repeated opens send a single didOpen.
        if (!descriptor.isSupported(file)) return@withContext
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return@withContext
        if (!client.manage(file)) return@withContext
        val uri = DocumentUri.of(file)
        documents[uri] = document
        // The version restarts at 1 on each open, matching the version in didOpen.
        versions[uri] = 1
        wrapper.languageServer.textDocumentService.didOpen(
            DidOpenTextDocumentParams(TextDocumentItem(uri.toString(), descriptor.getLanguageId(file), 1, document.text)),
        )
        // The listener is attached after didOpen, so the server is never sent a change for a
        // document it has not opened.
        document.addDocumentListener(documentListener)
    }

    /** Closes [file] with the server, where it was open; on the thread that closed its editor. */
    fun closeDocument(file: VirtualFile) {
        val uri = DocumentUri.of(file)
        // A file not managed is ignored, so a second close sends no second didClose.
        if (!client.isManaged(uri)) return
        client.unmanage(uri)
        documents.remove(uri)?.removeDocumentListener(documentListener)
        wrapper.languageServer.textDocumentService.didClose(DidCloseTextDocumentParams(uri.asIdentifier()))
    }

    /** Stops listening to the open documents; the server has ended. */
    fun forgetDocuments() {
        // No didClose is sent here, because the server has already ended.
        documents.values.forEach { it.removeDocumentListener(documentListener) }
        documents.clear()
    }
}
