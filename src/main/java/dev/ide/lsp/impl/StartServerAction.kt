package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the server of [definition] through [manager], passing the definition's
 * descriptor and [attempt]. The started server is not returned.
 */
internal class StartServerAction(
    private val manager: LanguageServerManager2,
    private val definition: ServerDefinition,
    private val attempt: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LanguageServerManager2.startServer(manager, definition, definition.descriptor, attempt)
    }
}
