/*
 * Publishes a termination event with the holder's descriptor, unless the project is already
 * disposed.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerTerminatedNotifier(
    private val manager: LanguageServerManager2,
    private val holder: ServerHolder<*>,
) {
    suspend operator fun invoke() {
        // The message bus is disposed along with the project, so the event is skipped.
        if (manager.project.isDisposed) {
            return
        }
        manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverTerminated(holder.descriptor())
    }
}
