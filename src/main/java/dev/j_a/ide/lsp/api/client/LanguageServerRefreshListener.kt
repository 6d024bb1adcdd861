/*
 * A message-bus listener for requests that editors refresh some kind of data. Each call carries
 * the server's configuration, a reason naming the kind of data, and an optional document. Both
 * methods default to doing nothing.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Hears the refreshes that servers ask of the editors; [DocumentUri] null means every document.
 */
interface LanguageServerRefreshListener {
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    /**
     * Each reason names the editor data to refresh. Listeners branch on it to pick what to redo.
     */
    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics,
        SemanticTokens,
        CodeLenses,
        InlayHints,
        InlayValues,
        WorkspaceDiagnostics,
    }

    companion object {
        @JvmField
        val TOPIC: Topic<LanguageServerRefreshListener> =
            Topic.create("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
