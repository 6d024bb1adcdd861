// Stand-in for the IntelliJ Platform API: modal and background progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $title")
    // No modal dialog is shown, unlike the platform; on the event thread a secondary loop keeps
    // events flowing until the action ends.
    if (!EventQueue.isDispatchThread()) return runBlocking(block = action)
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Default).launch {
        val r = runCatching { coroutineScope(action) }
        EventQueue.invokeLater { // runs inside loop.enter(), so exit() never comes first
            result = r
            loop.exit()
        }
    }
    while (result == null) loop.enter()
    return result!!.getOrThrow()
}

class BackgroundProgress internal constructor(
    internal val project: Project,
    val title: String,
    val cancellable: Boolean,
) : AbstractCoroutineContextElement(Key) {
    @Volatile
    var text: String? = null
        internal set

    @Volatile
    var details: String? = null
        internal set

    @Volatile
    var fraction: Double? = null
        internal set

    internal lateinit var job: Job

    fun cancel() {
        if (cancellable) job.cancel()
    }

    companion object Key : CoroutineContext.Key<BackgroundProgress>
}

object BackgroundProgresses {
    internal val all = CopyOnWriteArrayList<BackgroundProgress>()

    fun running(project: Project): List<BackgroundProgress> = all.filter { it.project === project }
}

suspend fun <T> withBackgroundProgress(
    project: Project,
    title: String,
    cancellable: Boolean,
    action: suspend CoroutineScope.() -> T,
): T = coroutineScope {
    // Only prints the title; the platform shows this progress in the IDE's status bar.
    println("[progress] $title")
    val progress = BackgroundProgress(project, title, cancellable)
    val job = async(progress, CoroutineStart.LAZY, action)
    progress.job = job
    BackgroundProgresses.all += progress
    try {
        job.await()
    } finally {
        BackgroundProgresses.all -= progress
    }
}
