package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Coroutine body that stops every server in [servers] through [manager] and starts each again,
 * counting the start, so that listeners hear a restart.
 */
internal class RestartServersAction(
    private val manager: LanguageServerManager2,
    private val servers: List<ServerHolder<LanguageServer>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LanguageServerManager2.stopServers(manager, servers)
        for (holder in servers) {
            val definition = manager.definitionOf(holder)
            StartServerAction(manager, definition, ++definition.startCount)(scope)
        }
    }
}
