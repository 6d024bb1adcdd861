package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

/** Runs [block] with [params]; if it fails, closes [channel] and rethrows the failure. */
internal class PartialResultCollector(
    private val block: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block(params)
        } catch (t: Throwable) {
            channel.close()
            throw t
        }
    }
}
