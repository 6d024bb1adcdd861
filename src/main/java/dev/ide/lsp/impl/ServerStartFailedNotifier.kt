/*
 * Reports a failed server start by publishing the descriptor, exit code and cause to the project's
 * LanguageServerManagerListener topic.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

internal class ServerStartFailedNotifier(
    private val manager: LanguageServerManager2,
    private val descriptor: LanguageServerDescriptor<*>,
    private val code: Int,
    private val cause: Throwable,
) {
    suspend operator fun invoke() {
        // syncPublisher delivers to subscribers during this call, so listeners have run before
        // invoke returns.
        manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverStartFailed(descriptor, code, cause)
    }
}
