package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/**
 * The work-done and partial-result tokens of one client: rising integers.
 */
class IntWorkDoneSequence {
    private val counter = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(counter.incrementAndGet())
}
