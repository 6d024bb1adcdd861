/*
 * Wraps one LSP initialize call as a suspending function object that passes the stored params to
 * the wrapper's initialize.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult

internal class InitializeRequest(
    private val wrapper: LanguageServerWrapper<*>,
    private val params: InitializeParams,
) {
    suspend operator fun invoke(): InitializeResult {
        return wrapper.initialize(params)
    }
}
