package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the server of [provider] through [manager], passing the provider's
 * descriptor and [attempt]. The started server is not returned.
 */
internal class StartServerAction(
    private val manager: LanguageServerManager2,
    private val provider: ServerDefinition,
    private val attempt: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LanguageServerManager2.startServer(manager, provider, provider.descriptor, attempt)
    }
}
