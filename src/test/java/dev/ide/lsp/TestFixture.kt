/*
 * Sets up the test environment. TestDescriptor declares the test server as a java process on the
 * test class path for .txt files, with a fixed client configuration. Fixture writes the files into
 * a new temporary folder, registers the descriptor extension and the LanguageServerManager2
 * service for a new project, and records manager lifecycle events as strings in a shared queue
 * that tests read with nextEvent. withServer opens a.txt, waits for "started" and then runs the
 * test body in runBlocking. console swaps the process-wide standard input and output around a
 * block and returns what it printed.
 */
package dev.ide.lsp

import com.google.gson.JsonParser
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.ide.lsp.impl.LanguageServerManager2
import dev.ide.lsp.impl.ServerEntry
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientConfigurationSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText

/** The test server as a plug-in would declare it: `.txt` files, started as a process with [args]. */
class TestDescriptor(private vararg val args: String) : LanguageServerDescriptor<LanguageServer>("test", LanguageServer::class.java) {
    override fun isSupported(file: VirtualFile): Boolean = file.extension == "txt"

    /**
     * The child process uses the running JVM's java. It takes surefire.test.class.path when
     * present, otherwise java.class.path, and starts TestServerKt, the file-level main of the test
     * server.
     */
    override fun createCommandLine(): List<String> = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp",
        System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        "dev.ide.lsp.testserver.TestServerKt",
        *args,
    )

    /**
     * The test server asks for the section "test.level" and expects this 3.
     */
    override val clientConfiguration = ClientConfigurationSupport(JsonParser.parseString("""{"test":{"level":3}}""").asJsonObject)
}

/** A project in a new folder holding [files], with the library registered as the IDE would, and its lifecycle events. */
internal class Fixture(descriptor: LanguageServerDescriptor<*>, files: Map<String, String>) : AutoCloseable {
    val dir: Path = Files.createTempDirectory("lsp-test")
    val project = Project("test", dir.toString())
    /**
     * Filled by listener callbacks on other threads and drained by nextEvent, so a blocking queue
     * is used.
     */
    val events = LinkedBlockingQueue<String>()

    init {
        // Files are written before anything opens them, so findFileByNioFile in file() can find
        // them.
        files.forEach { (name, text) -> dir.resolve(name).writeText(text) }
        // The extension is registered with the project as its disposable, so it is removed when
        // close disposes the project.
        LanguageServerDescriptor.EP_NAME.point.registerExtension(descriptor, project)
        project.registerService(LanguageServerManager::class.java, LanguageServerManager2::class.java.name)
        subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverStarted(configuration: LanguageServerConfiguration<*>) = events.put("started")
            override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = events.put("restarted")
            override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) = events.put("terminated")
            override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, code: Int, cause: Throwable) =
                events.put("failed $code")
        })
        // Reading manager creates the service now, before any file opens.
        manager
    }

    val manager get() = LanguageServerManager.getInstance(project) as LanguageServerManager2
    /**
     * single() fails when no server or more than one server is running.
     */
    val config get() = manager.serverConfigurations().single() as ServerEntry<*>

    /**
     * The connection belongs to the project and ends when the project is disposed.
     */
    fun <L : Any> subscribe(topic: Topic<L>, listener: L) = project.messageBus.connect(project).subscribe(topic, listener)

    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!

    /**
     * Opening an editor needs the EDT; runBlocking keeps the caller waiting until the editor
     * exists.
     */
    fun open(name: String): Editor = runBlocking(Dispatchers.EDT) {
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name)), true)!!
    }

    /**
     * Waits up to 30 s and yields null on timeout, which then fails the caller's equality check.
     */
    fun nextEvent(): String? = events.poll(30, TimeUnit.SECONDS)

    /** Runs a command of the test server; it answers with what it did or what the client answered it. */
    suspend fun command(name: String, vararg args: Any?): Any? =
        config.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(name, args.toList())) }

    override fun close() = project.dispose()
}

/** Opens `a.txt` of [files] so that the test server starts with [args], and runs [block]. */
internal fun withServer(
    vararg args: String,
    files: Map<String, String> = mapOf("a.txt" to "foo bar\n"),
    block: suspend Fixture.() -> Unit,
) = Fixture(TestDescriptor(*args), files).use { fixture ->
    fixture.open("a.txt")
    // The body runs only after the server has started, so config resolves to its single entry.
    assertEquals("started", fixture.nextEvent())
    runBlocking { fixture.block() }
}

/** What [block] prints, with [input] as standard input. */
fun <T> console(input: String = "", block: () -> T): Pair<T, String> {
    // Standard input and output are replaced for the whole JVM and restored in finally, even when
    // block throws; the PrintStream flushes on every line.
    val out = ByteArrayOutputStream()
    val (oldIn, oldOut) = System.`in` to System.out
    System.setIn(ByteArrayInputStream(input.toByteArray()))
    System.setOut(PrintStream(out, true))
    try {
        return block() to out.toString()
    } finally {
        System.setIn(oldIn)
        System.setOut(oldOut)
    }
}
