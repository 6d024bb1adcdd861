package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One start of a server: callers wait on [server] until it has started.
 */
internal class ServerHolder<out S : LanguageServer>(
    private val descriptor: LanguageServerDescriptor<*>,
    private val server: CompletableDeferred<out S>,
) {
    /** The running server's configuration, once it has started. */
    @Volatile
    var entry: ServerEntry<*>? = null

    /** Set once, by whoever reports the server's end. */
    val terminated = AtomicBoolean(false)

    fun server(): Deferred<S> = server

    fun descriptor(): LanguageServerDescriptor<*> = descriptor
}
