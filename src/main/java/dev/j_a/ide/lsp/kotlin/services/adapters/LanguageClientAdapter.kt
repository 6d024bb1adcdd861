/*
 * Splits the LSP client side into a coroutine-based adapter interface and a bridge that implements
 * lsp4j's LanguageClient by calling it. Each request from the server becomes a coroutine in the
 * bridge's scope, and its result completes the CompletableFuture that lsp4j waits on. Each
 * notification becomes a launched coroutine with no result. Telemetry, progress and trace
 * notifications are passed through as plain calls. Adapter methods that return nothing are wrapped
 * so their Void future completes with null.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The client side of LSP with suspending requests and notifications; [LanguageClientBridge] connects it to lsp4j.
 */
interface LanguageClientAdapter {
    /**
     * Backs the server's registerCapability request; the reply is sent only after this returns.
     */
    suspend fun registerCapabilities(params: RegistrationParams)

    suspend fun unregisterCapabilities(params: UnregistrationParams)

    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse

    /**
     * Not suspending: the bridge calls it directly, with no coroutine.
     */
    fun telemetryEvent(params: Any?)

    /**
     * Runs as a notification, so nothing waits for it to finish.
     */
    suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams)

    suspend fun logMessage(message: MessageParams)

    /**
     * Null means the user picked no action.
     */
    suspend fun showMessageRequest(request: ShowMessageRequestParams): MessageActionItem?

    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult

    suspend fun showMessage(message: MessageParams)

    suspend fun workspaceFolders(): List<WorkspaceFolder>

    /**
     * LSP expects one result per configuration item, in the same order as the items.
     */
    suspend fun workspaceConfiguration(configurationParams: ConfigurationParams): List<Any>

    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)

    /**
     * Not suspending, so progress is handled synchronously in arrival order.
     */
    fun notifyProgress(params: ProgressParams)

    fun logTrace(params: LogTraceParams?)

    suspend fun refreshSemanticTokens()

    suspend fun refreshCodeLenses()

    suspend fun refreshInlayHints()

    /**
     * Backs lsp4j's refreshInlineValues request.
     */
    suspend fun refreshInlayValues()

    /**
     * Backs lsp4j's refreshDiagnostics request.
     */
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * The lsp4j [LanguageClient] over [adapter]: requests answer with a future of a coroutine in [scope], notifications
 * start one; both start undispatched, so notifications keep their order up to their first suspension.
 */
class LanguageClientBridge(
    private val adapter: LanguageClientAdapter,
    private val scope: CoroutineScope,
) : LanguageClient {
    /**
     * UNDISPATCHED runs the block on the calling thread until its first suspension, so that part
     * finishes before lsp4j goes on. The future completes exceptionally if the block throws or the
     * scope is cancelled.
     */
    private fun <T> request(block: suspend () -> T): CompletableFuture<T> =
        scope.future(start = CoroutineStart.UNDISPATCHED) { block() }

    /**
     * Same undispatched start, but nothing observes the outcome. The call returns once the block
     * first suspends or finishes.
     */
    private fun notification(block: suspend () -> Unit) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> =
        request { adapter.applyEdit(params) }

    /**
     * lsp4j expects a Void future, so the block yields null once the adapter returns.
     */
    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> =
        request { adapter.registerCapabilities(params); null }

    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> =
        request { adapter.unregisterCapabilities(params); null }

    /**
     * Passed straight through on the caller's thread, without a coroutine.
     */
    override fun telemetryEvent(params: Any?) = adapter.telemetryEvent(params)

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) =
        notification { adapter.publishDiagnostics(diagnostics) }

    override fun showMessage(messageParams: MessageParams) = notification { adapter.showMessage(messageParams) }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
        request { adapter.showMessageRequest(requestParams) }

    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult> =
        request { adapter.showDocument(params) }

    override fun logMessage(message: MessageParams) = notification { adapter.logMessage(message) }

    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> = request { adapter.workspaceFolders() }

    override fun configuration(configurationParams: ConfigurationParams): CompletableFuture<List<Any>> =
        request { adapter.workspaceConfiguration(configurationParams) }

    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> =
        request { adapter.createWorkDoneProgress(params); null }

    /**
     * A direct call, so progress reports keep their full order, not just their order up to a
     * suspension.
     */
    override fun notifyProgress(params: ProgressParams) = adapter.notifyProgress(params)

    override fun logTrace(params: LogTraceParams?) = adapter.logTrace(params)

    override fun refreshSemanticTokens(): CompletableFuture<Void?> = request { adapter.refreshSemanticTokens(); null }

    override fun refreshCodeLenses(): CompletableFuture<Void?> = request { adapter.refreshCodeLenses(); null }

    override fun refreshInlayHints(): CompletableFuture<Void?> = request { adapter.refreshInlayHints(); null }

    /**
     * lsp4j's inline value refresh is routed to refreshInlayValues.
     */
    override fun refreshInlineValues(): CompletableFuture<Void?> = request { adapter.refreshInlayValues(); null }

    override fun refreshDiagnostics(): CompletableFuture<Void?> = request { adapter.refreshWorkspaceDiagnostics(); null }
}
