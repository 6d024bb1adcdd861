/*
 * Runs the language-server client end to end from the command line. It registers a descriptor for
 * the file's extension, a renamer factory and the manager service on a new Project, and prints the
 * manager's lifecycle, diagnostics and refresh events. Opening the file in an editor is what
 * starts the server, and the main thread waits until a start or start-failure event arrives. It
 * then prints code lenses through a sink, renames at the caret on the Swing thread and prints the
 * edited text. Last, it restarts, stops and disposes, in that order.
 */
package dev.j_a.ide.lsp.example

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayPresentation
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.refactoring.rename.RenamerFactory
import dev.ide.lsp.features.codeLenses.CodeLensInlayHintsProvider
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** The descriptor a plug-in would declare: files of one extension, served by [command]. */
private class ExampleDescriptor(private val extension: String, private val command: List<String>) :
    LanguageServerDescriptor<LanguageServer>("$extension server", LanguageServer::class.java) {
    override fun isSupported(file: VirtualFile): Boolean = file.extension == extension

    override fun createCommandLine(): List<String> = command

    /**
     * Only "ts" is mapped; any other extension is sent as the language id unchanged, so "py" stays
     * "py".
     */
    override fun getLanguageId(file: VirtualFile): String = if (extension == "ts") "typescript" else extension
}

/**
 * Plays the IDE and a plug-in: opens FILE so that the server starts, shows its code lenses, renames at
 * LINE:COLUMN (the new name is read from standard input), then restarts and stops the server.
 */
fun main(args: Array<String>) {
    // The file, the position and at least the first word of the server command are required; a
    // usage error exits with code 2.
    if (args.size < 3) {
        System.err.println("usage: FILE LINE:COLUMN SERVER_COMMAND [ARGS...]")
        exitProcess(2)
    }
    val path = Path.of(args[0]).toAbsolutePath().normalize()
    val (line, column) = args[1].split(':').map(String::toInt)
    // The file's directory becomes the project's base path, which the manager also uses as the
    // server process's working directory.
    val project = Project(path.parent.fileName.toString(), path.parent.toString())
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: error("no file $path")

    // what the plug-in's declarations would register
    LanguageServerDescriptor.EP_NAME.point.registerExtension(ExampleDescriptor(file.extension.orEmpty(), args.drop(2)), project)
    // The rename step below finds renamers only through this extension point's list.
    RenamerFactory.EP_NAME.point.registerExtension(LanguageServerRenamerFactory(), project)
    // The service is registered by class name; the cast to LanguageServerManager2 further down
    // depends on this exact class.
    project.registerService(LanguageServerManager::class.java, "dev.ide.lsp.impl.LanguageServerManager2")

    // One count, released by either serverStarted or serverStartFailed, so the main thread resumes
    // on whichever comes first.
    val started = CountDownLatch(1)
    // The connection is tied to the project, so disposing the project at the end detaches all
    // three listeners.
    val connection = project.messageBus.connect(project)
    connection.subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
        override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
            println("event: started ${configuration.id} (${configuration.serverInfo?.name})")
            started.countDown()
        }

        override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = println("event: restarted ${configuration.id}")

        override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, code: Int, cause: Throwable) {
            println("event: start failed ${descriptor.name}, exit code $code: $cause")
            started.countDown()
        }

        override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) = println("event: terminated ${descriptor.name}")
    })
    connection.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) =
            println("event: ${diagnostics.diagnostics.size} diagnostics for ${diagnostics.uri}")
    })
    connection.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
        override fun refreshRequested(
            configuration: LanguageServerConfiguration<*>,
            reason: LanguageServerRefreshListener.EditorRefreshReason,
            uri: DocumentUri?,
        ) = println("event: refresh $reason ${uri ?: ""}")
    })
    // The manager's constructor subscribes to editor open events, so it has to exist before the
    // editor opens in the next step, or no server would start.
    val manager = LanguageServerManager.getInstance(project) as LanguageServerManager2

    // openTextEditor runs on the EDT while runBlocking holds the main thread until it returns; a
    // null editor ends the run with an error.
    val editor = runBlocking(Dispatchers.EDT) {
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)
    } ?: error("no editor for $file")
    // The wait ends after two minutes at most; its result is not checked, so the steps below run
    // either way.
    started.await(2, TimeUnit.MINUTES)

    val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("no PSI for $file")
    val sink = object : InlayHintsSink {
        override fun addBlockElement(
            offset: Int,
            relatesToPrecedingText: Boolean,
            showAbove: Boolean,
            priority: Int,
            presentation: InlayPresentation,
        ) = println("code lens above line ${editor.document.getLineNumber(offset) + 1}: $presentation")
    }
    val collector = CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink)
    if (collector == null) println("no server offers code lenses for this file") else collector.collect(psiFile, editor, sink)

    // The caret move and the rename run on the Swing event thread, and invokeAndWait blocks main
    // until both are done.
    SwingUtilities.invokeAndWait {
        // For 3:5 the caret goes to the start offset of line index 2 plus 4.
        editor.caretModel.moveToOffset(editor.document.getLineStartOffset(line - 1) + column - 1)
        val context = SimpleDataContext.builder()
            .add(CommonDataKeys.PROJECT, project)
            .add(CommonDataKeys.EDITOR, editor)
            .add(CommonDataKeys.VIRTUAL_FILE, file)
            .build()
        // Takes the first renamer that any registered factory creates for this project, editor and
        // file context.
        val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.firstOrNull()
        if (renamer == null) println("no server can rename in this file") else renamer.performRename()
    }
    println("--- ${file.name} after the rename ---")
    // Printed from the editor's document, so the output shows the edits the rename applied.
    println(editor.document.text)

    // Each Job is joined, so stopping begins only after the restart has finished.
    runBlocking {
        manager.restartServers().join()
        manager.stopServers().join()
    }
    Disposer.dispose(project)
    exitProcess(0)
}
