/*
 * Keeps one ServerDefinition per registered descriptor and starts, stops and restarts their server
 * processes. When an editor opens a supported file, the definition's server is started if it has
 * no holder, or the file is opened with the running entry; closing an editor closes the file with
 * every entry. The companion's start sets a new ServerHolder before launching the process, builds
 * the connection, sends initialize and then initialized, publishes the entry and opens every file
 * already open in editors. A stop and an unexpected process exit both go through the holder's
 * terminated flag, so each start reports its end once.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.TimeUnit

/** A descriptor that a plug-in registered, and how often its server was started. */
internal class ServerDefinition(val descriptor: LanguageServerDescriptor<*>) {
    /**
     * Incremented before each start and passed on as the attempt number, so the first start is
     * attempt 1.
     */
    var startCount = 0

    /** The server's current start; null before the first and after a stop. */
    @Volatile
    var holder: ServerHolder<LanguageServer>? = null
}

/**
 * The project's [LanguageServerManager]: starts the server of a descriptor when an editor opens a file that it
 * handles, and stops and restarts them.
 */
internal class LanguageServerManager2(val project: Project) : LanguageServerManager, Disposable {
    /**
     * Read once at construction; descriptors registered after the manager is created get no
     * definition.
     */
    private val definitions = LanguageServerDescriptor.EP_NAME.extensionList.map(::ServerDefinition)
    /**
     * With a SupervisorJob, one failing child does not cancel the others, and the handler logs the
     * failure. Each server's scope is a child of this job, so cancelling this scope at dispose
     * cancels those too.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> log.warn(e.toString(), e) })

    init {
        // The connection is disposed with the manager.
        project.messageBus.connect(this).subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) = fileOpened(file)

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    // Every running entry is asked; closeDocument itself returns early for files
                    // it does not manage.
                    definitions.forEach { it.holder?.entry?.closeDocument(file) }
                }
            },
        )
    }

    /**
     * Only starts that have an entry are listed; a server still starting has none and is left out.
     */
    override fun serverConfigurations(): List<LanguageServerConfiguration<*>> =
        definitions.mapNotNull { it.holder?.entry }

    private fun fileOpened(file: VirtualFile) {
        for (definition in definitions) {
            if (!definition.descriptor.isSupported(file)) continue
            // Three cases: no holder starts the server; a holder with an entry opens the file; a
            // holder still starting does nothing here, because the start opens all editor files
            // once it has its entry.
            val holder = definition.holder
            if (holder == null) {
                startServer(definition)
            } else if (holder.entry != null) {
                // entry is read again inside the coroutine, because the holder's entry may change
                // before the coroutine runs.
                scope.launch { holder.entry?.openDocument(file) }
            }
        }
    }

    /**
     * Together with the null check, the lock keeps two open events for one definition from
     * starting two processes.
     */
    @Synchronized
    private fun startServer(definition: ServerDefinition) {
        if (definition.holder != null) return
        // starts undispatched, so that the holder is set before this returns
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            StartServerAction(this@LanguageServerManager2, definition, ++definition.startCount)(this)
        }
    }

    /**
     * Holders without an entry are skipped, so stop and restart only touch servers that finished
     * initializing.
     */
    private fun runningServers() = definitions.mapNotNull { it.holder?.takeIf { holder -> holder.entry != null } }

    /**
     * Returns the Job so that callers can join it, as the example's main does.
     */
    fun stopServers(): Job = scope.launch { StopServersAction(this@LanguageServerManager2, runningServers())(this) }

    fun restartServers(): Job = scope.launch { RestartServersAction(this@LanguageServerManager2, runningServers())(this) }

    /**
     * Matches by identity of the descriptor; throws if no definition holds it.
     */
    internal fun definitionOf(holder: ServerHolder<*>): ServerDefinition = definitions.first { it.descriptor === holder.descriptor() }

    /**
     * Blocks the disposing thread until every running server is shut down, and only then cancels
     * the scope its servers depend on.
     */
    override fun dispose() {
        runBlocking { stopServers(this@LanguageServerManager2, runningServers()) }
        scope.cancel()
    }

    companion object {
        private val log = com.intellij.openapi.diagnostic.Logger.getInstance(LanguageServerManager2::class.java)

        /**
         * Forwards to the generic start, which ties the deferred, wrapper and entry to the
         * descriptor's server type S.
         */
        suspend fun startServer(
            manager: LanguageServerManager2,
            definition: ServerDefinition,
            descriptor: LanguageServerDescriptor<*>,
            attempt: Int,
        ) = start(manager, definition, descriptor, attempt)

        private suspend fun <S : LanguageServer> start(
            manager: LanguageServerManager2,
            definition: ServerDefinition,
            descriptor: LanguageServerDescriptor<S>,
            attempt: Int,
        ) {
            // Completed with the server proxy on success and exceptionally on each failure path
            // below, so whoever waits on holder.server() is released either way.
            val deferred = CompletableDeferred<S>()
            val holder = ServerHolder(descriptor, deferred)
            // Set before the process is launched, so a concurrent open event sees a holder and
            // does not start a second process.
            definition.holder = holder
            val process = try {
                ProcessBuilder(descriptor.createCommandLine())
                    .directory(manager.project.basePath?.let(::File))
                    .start()
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
                // -1 stands for the exit code, because no process was started.
                ServerStartFailedNotifier(manager, descriptor, -1, e)()
                return
            }
            val capabilities = ClientCapabilitiesFactory.createClientCapabilities()
            val client = LanguageClientImpl(manager.project, descriptor, IntWorkDoneSequence(), capabilities)
            // A child of the manager's job, so cancelling the manager scope also cancels this one;
            // the wrapper cancels it when it stops.
            val scope = CoroutineScope(SupervisorJob(manager.scope.coroutineContext.job) + Dispatchers.Default +
                CoroutineExceptionHandler { _, e -> descriptor.serverSupport.logger.warn("${descriptor.name}: ${e.message}", e) })
            val wrapper = LanguageServerWrapper(descriptor, process, client, scope)
            // The client holds the wrapper before initialize is sent.
            client.setServer(wrapper)
            val entry = try {
                val params = InitializeParams().apply {
                    processId = ProcessHandle.current().pid().toInt()
                    clientInfo = ClientInfo("IDE language server client")
                    this.capabilities = capabilities
                    workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(manager.project).map(::createWorkspaceFolder)
                    // rootUri is taken from the first workspace folder and stays null when there
                    // are none.
                    rootUri = workspaceFolders.firstOrNull()?.uri
                }
                val result = InitializeRequest(wrapper, params)()
                // The configuration is handed to the client, and the initialized notification
                // follows the initialize response, the order LSP requires.
                ServerEntry(manager.project, descriptor, holder, wrapper, client, capabilities, result).also {
                    client.configuration = it
                    wrapper.languageServer.initialized(InitializedParams())
                }
            } catch (e: Exception) {
                // Cancellation is rethrown, so it is not reported as a failed start.
                if (e is CancellationException) throw e
                // A process that already exited with 1 reports 1; one still running after two
                // seconds reports -1 and is destroyed.
                val code = if (process.waitFor(2, TimeUnit.SECONDS)) process.exitValue() else -1
                process.destroy()
                scope.cancel()
                deferred.completeExceptionally(e)
                ServerStartFailedNotifier(manager, descriptor, code, e)()
                return
            }
            // The entry is set before the deferred completes, so code resumed by the deferred
            // already finds it.
            holder.entry = entry
            deferred.complete(wrapper.languageServer)
            // Runs when the process exits; ended does nothing if a stop already claimed the
            // terminated flag.
            process.onExit().thenRun { manager.scope.launch { ended(manager, holder, entry) } }
            // The list of open files is read on the EDT; openDocument skips any file the
            // descriptor does not handle.
            val openFiles = withContext(Dispatchers.EDT) { FileEditorManager.getInstance(manager.project).openFiles }
            openFiles.forEach { entry.openDocument(it) }
            ServerStartedNotifier(attempt, manager, entry)()
        }

        /**
         * For each holder, the server gets up to five seconds to answer shutdown. On a timeout
         * exit is still sent, and a failure is logged without stopping the cleanup that follows.
         */
        suspend fun stopServers(manager: LanguageServerManager2, servers: List<ServerHolder<LanguageServer>>) {
            for (holder in servers) {
                val entry = holder.entry ?: continue
                // compareAndSet lets only one of this stop and the exit watcher clean up a given
                // start.
                if (!holder.terminated.compareAndSet(false, true)) continue
                val server = entry.wrapper.languageServer
                try {
                    withTimeoutOrNull(5_000) { server.shutdown().await() }
                    server.exit()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("${holder.descriptor().name}: shutdown failed", e)
                }
                // Waits for the process to end, destroying it if it does not, then cancels the
                // server's scope.
                entry.wrapper.stop()
                notifyEnded(manager, holder, entry)
            }
        }

        /** A server that ended without being stopped. */
        private suspend fun ended(manager: LanguageServerManager2, holder: ServerHolder<*>, entry: ServerEntry<*>) {
            if (!holder.terminated.compareAndSet(false, true)) return
            entry.wrapper.stop()
            notifyEnded(manager, holder, entry)
        }

        private suspend fun notifyEnded(manager: LanguageServerManager2, holder: ServerHolder<*>, entry: ServerEntry<*>) {
            val definition = manager.definitionOf(holder)
            // The holder is cleared only if the definition still points to this start, so a newer
            // holder set by a restart stays.
            if (definition.holder === holder) definition.holder = null
            entry.client.shutdown()
            entry.forgetDocuments()
            ServerTerminatedNotifier(manager, holder)()
        }
    }
}
