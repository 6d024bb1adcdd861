/*
 * Publishes a start event for a server entry, choosing between a restart and a first start from
 * the count it is given.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerStartedNotifier(
    private val startCount: Int,
    private val manager: LanguageServerManager2,
    private val config: ServerEntry<*>,
) {
    suspend operator fun invoke() {
        // A count above one means the server was started before
        manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            .run {
                // For example, a startCount of 2 fires serverRestarted, while 1, 0 or a negative
                // count fires serverStarted.
                if (startCount > 1) serverRestarted(config)
                else serverStarted(config)
            }
    }
}
