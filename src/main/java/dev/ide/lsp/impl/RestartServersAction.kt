package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Coroutine body that hands every server in [servers] to [manager] for stopping.
 */
internal class RestartServersAction(
    private val manager: LanguageServerManager2,
    private val servers: List<ServerHolder<LanguageServer>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LanguageServerManager2.stopServers(manager, servers)
    }
}
