/*
 * Turns a server's work-done progress into IDE background progress indicators, one per token.
 * beginProgress creates a Progress whose unbounded channel feeds a lazily started coroutine that
 * shows the indicator. reportProgress and endProgress only push updates into that channel, and
 * endProgress closes it so the indicator's loop ends. The progresses map records ownership: code
 * that removes a token's entry takes charge of it. This lets the coroutine's finally block tell an
 * IDE cancellation apart from an end, a replacement or a shutdown.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a server's work-done progresses as background progresses of [project]; one that the IDE cancels
 * is reported with [sendCancel].
 */
internal class WorkDoneProgressManager(
    private val project: Project,
    private val sendCancel: (Either<String, Int>) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    /**
     * job is set in beginProgress before it is started and before any other method can see this
     * instance.
     */
    private class Progress {
        val updates = Channel<Update>(Channel.UNLIMITED)
        lateinit var job: Job
    }

    private class Update(val message: String?, val percentage: Int?)

    /** A token needs nothing before its progress begins. */
    fun createWorkDoneProgress(token: Either<String, Int>) = Unit

    fun beginProgress(
        value: Either<String, Int>,
        title: String,
        subtitle: String?,
        cancellable: Boolean,
        percentage: Int?,
    ) {
        val progress = Progress()
        // The begin's subtitle and percentage are queued first, so they show as soon as the
        // indicator opens.
        progress.updates.trySend(Update(subtitle, percentage))
        // The coroutine starts lazily, so the map entry exists before it can run. Otherwise an
        // early finally would find nothing to remove and send no cancel.
        progress.job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                withBackgroundProgress(project, title, cancellable) {
                    reportRawProgress { reporter ->
                        for (update in progress.updates) {
                            update.message?.let(reporter::text)
                            // LSP percentages run from 0 to 100, so 40 becomes the fraction 0.4.
                            update.percentage?.let { reporter.fraction(it / 100.0) }
                        }
                    }
                }
            } finally {
                // still registered: neither ended nor shut down, so the IDE cancelled it
                if (progresses.remove(value, progress)) sendCancel(value)
            }
        }
        // A second begin with the same token replaces the old entry. Closing the old channel ends
        // its indicator, and because its entry is gone, its finally block sends no cancel.
        progresses.put(value, progress)?.updates?.close()
        progress.job.start()
    }

    /** [cancellable] stays as the begin set it. */
    fun reportProgress(value: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // Reports for a token that never began, or that already ended, are dropped.
        progresses[value]?.updates?.trySend(Update(message, percentage))
    }

    fun endProgress(value: Either<String, Int>, message: String?) {
        // Removing the entry first keeps the finally block from sending a cancel. The last message
        // is queued before close, so it is still shown.
        progresses.remove(value)?.updates?.run {
            trySend(Update(message, null))
            close()
        }
    }

    fun cancelProgress(token: Either<String, Int>) {
        // Removing before cancelling means the job's finally block finds no entry and does not
        // send a second cancel.
        val progress = progresses.remove(token) ?: return
        progress.job.cancel()
        sendCancel(token)
    }

    fun shutdown() {
        // Clearing first means the coroutines cancelled with the scope find no entries and send no
        // cancel to the server.
        progresses.clear()
        scope.cancel()
    }
}
