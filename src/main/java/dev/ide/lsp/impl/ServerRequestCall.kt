/*
 * Suspends until the holder's server() result completes, then returns it untyped.
 */
package dev.ide.lsp.impl

internal class ServerRequestCall(private val holder: ServerHolder<*>) {
    suspend operator fun invoke(): Any? {
        return holder.server().await()
    }
}
