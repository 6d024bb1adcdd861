/*
 * A message-bus listener for the diagnostics that servers publish. Both methods receive the
 * sending server's configuration and the published params. Both default to doing nothing, so a
 * subscriber overrides only what it needs.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Hears the diagnostics that servers push.
 */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC: Topic<LanguageServerPushDiagnosticsListener> =
            Topic.create("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
