/*
 * Tests how the library handles requests and notifications that the test server sends to the
 * client. Each test in ClientServicesTest starts the server through withServer, makes it act
 * through a workspace command, and then checks the IDE side: document text, message-bus listeners,
 * console output of dialogs and progress, or the server's own event log. Listeners put strings
 * into the fixture's shared events queue, and nextEvent takes them in arrival order, so the
 * assertions compare exact strings in sequence. RulesTest needs no server and checks position
 * encoding, edit ordering and URI equality directly.
 */
package dev.ide.lsp

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.ide.progress.BackgroundProgresses
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.io.path.writeText

/**
 * Both names end in .txt, so TestDescriptor supports both files and the server receives both when
 * they open.
 */
private val twoFiles = mapOf("a.txt" to "foo bar\n", "b.txt" to "baz\n")

/**
 * The URI string of a fixture file as the server knows it, used both in command arguments and in
 * the strings that listeners record.
 */
private fun Fixture.uri(name: String) = DocumentUri.of(file(name)).toString()

/**
 * Records each refresh as "refresh <reason> <uri>"; the URI is null for workspace-wide refreshes,
 * as the last test of the class expects.
 */
private fun Fixture.listenToRefreshes() = subscribe(
    LanguageServerRefreshListener.TOPIC,
    object : LanguageServerRefreshListener {
        override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) =
            events.put("refresh $reason $uri")
    },
)

/**
 * Notifications reach the server asynchronously, so this asks for the server's event log up to 50
 * times, 100 ms apart (about 5 seconds), and fails with the whole log if the event never appears.
 */
private suspend fun Fixture.awaitServerEvent(event: String) {
    repeat(50) {
        if (event in command("events") as List<*>) return
        delay(100)
    }
    fail<Unit>("no $event in ${command("events")}")
}

class ClientServicesTest {
    @Test
    fun `a registration with a matching selector enables a feature and its unregistration disables it`() = withServer("--no-lens") {
        // The server was started with --no-lens, so before any registration code lens is not
        // supported for a.txt.
        fun lens() = config.isSupported(file("a.txt"), ServerFeatures.TextDocument.codeLens, ClientFeatures.TextDocument.codeLens)
        assertFalse(lens())
        command("register", "lens", "textDocument/codeLens", mapOf("documentSelector" to listOf(mapOf("pattern" to "**/*.txt"))))
        assertTrue(lens())
        command("unregister", "lens", "textDocument/codeLens")
        assertFalse(lens())
        // A selector for language java does not match a .txt file, so this registration leaves the
        // feature disabled.
        command("register", "java", "textDocument/codeLens", mapOf("documentSelector" to listOf(mapOf("language" to "java"))))
        assertFalse(lens())
    }

    @Test
    fun `applyEdit changes two documents`() = withServer(files = twoFiles) {
        // Builds a TextEdit as a plain map, which the server turns back into lsp4j types with
        // gson.
        fun edit(line: Int, start: Int, end: Int, text: String) =
            mapOf("range" to mapOf("start" to mapOf("line" to line, "character" to start), "end" to mapOf("line" to line, "character" to end)), "newText" to text)
        // In a.txt, characters 4 to 7 ("bar") become "qux", and in b.txt "new " is inserted at the
        // start, so one WorkspaceEdit touches two documents.
        val answer = command("applyEdit", mapOf("changes" to mapOf(uri("a.txt") to listOf(edit(0, 4, 7, "qux")), uri("b.txt") to listOf(edit(0, 0, 0, "new ")))))
        assertEquals(true, (answer as Map<*, *>)["applied"])
        val documents = FileDocumentManager.getInstance()
        assertEquals(listOf("foo qux\n", "new baz\n"), listOf("a.txt", "b.txt").map { documents.getDocument(file(it))!!.text })
    }

    @Test
    fun `publishDiagnostics reaches both listener calls and a refresh of the file`() = withServer {
        subscribe(
            LanguageServerPushDiagnosticsListener.TOPIC,
            object : LanguageServerPushDiagnosticsListener {
                override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) =
                    events.put("received ${diagnostics.diagnostics.single().message}")

                override fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) =
                    events.put("after ${diagnostics.uri}")
            },
        )
        listenToRefreshes()
        command("publishDiagnostics", uri("a.txt"))
        val expected = listOf("received test diagnostic", "after ${uri("a.txt")}", "refresh TextDocumentPushDiagnostics ${uri("a.txt")}")
        // The order is fixed: the listener's received call, then its after call, then a refresh of
        // that single file for the reason TextDocumentPushDiagnostics.
        assertEquals(expected, List(3) { nextEvent() })
    }

    @Test
    fun `showMessage shows a notification, logMessage only logs`() = withServer {
        subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) = events.put("${notification.title} ${notification.content} ${notification.type}")
        })
        // Message type 3 is Info in LSP. logMessage must produce no notification, so the first
        // event to arrive has to come from showMessage.
        command("logMessage", 3, "index ready")
        command("showMessage", 3, "build done")
        assertEquals("test-server build done INFORMATION", nextEvent())
    }

    @Test
    fun `showMessageRequest answers the chosen action`() = withServer {
        // setProperty returns the old value, which the finally block restores. Switching unit-test
        // mode off makes the request take its interactive path; here that path prints a "[dialog]"
        // line and reads the chosen action from standard input.
        val unitTest = System.setProperty("idea.is.unit.test", "false")
        try {
            // The input "Later" picks the second action, and the server receives its title as the
            // answer.
            val (answer, out) = console("Later\n") { runBlocking { command("showMessageRequest", "Reload?", "Now", "Later") } }
            assertEquals(mapOf("title" to "Later"), answer)
            assertTrue("[dialog] test-server: Reload? [0=Now, 1=Later]" in out, out)
        } finally {
            System.setProperty("idea.is.unit.test", unitTest)
        }
    }

    @Test
    fun `showDocument opens the file, which the server then gets`() = withServer(files = twoFiles) {
        assertEquals(mapOf("success" to true), command("showDocument", uri("b.txt")))
        assertTrue(file("b.txt") in FileEditorManager.getInstance(project).openFiles)
        // Opening the file in the editor makes the client send didOpen with version 1, which the
        // server logs.
        awaitServerEvent("didOpen ${uri("b.txt")} 1")
    }

    @Test
    fun `workspaceFolders and configuration answer from the descriptor`() = withServer {
        val folder = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
        assertEquals(listOf(mapOf("uri" to DocumentUri.of(folder).toString(), "name" to folder.name)), command("workspaceFolders"))
        // The descriptor's configuration is {"test":{"level":3}}, so the section "test.level"
        // answers 3 and comes back through JSON as 3.0; an unknown section answers null.
        assertEquals(listOf(3.0, null), command("configuration", "test.level", "test.missing"))
    }

    @Test
    fun `a work-done progress shows its title, messages and percentage`() = withServer {
        // The first wait lasts up to 1 s for the task to appear and tolerates a timeout, because
        // the task may already be over. The second wait gives the task up to 10 s to finish.
        val (_, out) = console {
            runBlocking {
                command("progress", "p1")
                withTimeoutOrNull(1000) { while (BackgroundProgresses.running(project).isEmpty()) delay(10) }
                withTimeout(10_000) { while (BackgroundProgresses.running(project).isNotEmpty()) delay(10) }
            }
        }
        // Begin shows the title and its message "start", percentage 0 becomes fraction 0.0, the
        // report's 50 becomes 0.5, and end shows "done".
        val shown = listOf("", ": text start", ": fraction 0.0", ": text half", ": fraction 0.5", ": text done").map { "[progress] Indexing$it" }
        assertEquals(shown, out.lines().filter { it.startsWith("[progress]") })
    }

    @Test
    fun `a work-done progress cancelled in the IDE is cancelled with the server`() = withServer {
        // progressBegin sends only a cancellable begin and never an end, so the task runs until
        // something cancels it.
        command("progressBegin", "p2")
        val progress = withTimeout(10_000) {
            while (BackgroundProgresses.running(project).isEmpty()) delay(10)
            BackgroundProgresses.running(project).first()
        }
        progress.cancel()
        awaitServerEvent("cancelProgress p2")
    }

    @Test
    fun `each refresh request reaches the refresh listener with its reason`() = withServer {
        listenToRefreshes()
        // Any name other than the first four falls into the server's last branch, so "diagnostics"
        // triggers a workspace diagnostics refresh.
        val reasons = mapOf(
            "codeLens" to EditorRefreshReason.CodeLenses,
            "semanticTokens" to EditorRefreshReason.SemanticTokens,
            "inlayHint" to EditorRefreshReason.InlayHints,
            "inlineValue" to EditorRefreshReason.InlayValues,
            "diagnostics" to EditorRefreshReason.WorkspaceDiagnostics,
        )
        for ((name, reason) in reasons) {
            command("refresh", name)
            assertEquals("refresh $reason null", nextEvent())
        }
    }
}

class RulesTest {
    private val dir = Files.createTempDirectory("lsp-rules")

    @Test
    fun `positions count the units of their encoding outside the BMP`() {
        val document = Document("x\na\uD83D\uDE00b")
        for ((encoding, character) in mapOf(PositionEncoding.UTF8 to 5, PositionEncoding.UTF16 to 3, PositionEncoding.UTF32 to 2)) {
            assertEquals(Position(1, character), encoding.offsetToPosition(document, 5))
            assertEquals(5, encoding.positionToOffset(document, Position(1, character)))
        }
    }

    @Test
    fun `edits of a document apply in order, inserts at one position in array order`() {
        dir.resolve("a.txt").writeText("abc def\n")
        val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("a.txt"))!!
        fun edit(start: Int, end: Int, text: String) = TextEdit(Range(Position(0, start), Position(0, end)), text)
        // Every range refers to the original text. The two inserts at character 4 keep array order
        // ("abc 12def"), and replacing characters 0 to 3 gives "X 12def".
        val edits = listOf(edit(4, 4, "1"), edit(4, 4, "2"), edit(0, 3, "X"))
        WorkspaceEditApplier.applyWorkspaceEdit(PositionEncoding.UTF16, WorkspaceEdit(mapOf(DocumentUri.of(file).toString() to edits)))
        assertEquals("X 12def\n", FileDocumentManager.getInstance().getDocument(file)!!.text)
    }

    @Test
    fun `a file's uri is the same whether made from the file, its url or a percent-encoded form`() {
        dir.resolve("a b.txt").writeText("")
        val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("a b.txt"))!!
        assertEquals(DocumentUri.of(file), DocumentUri.of(file.url))
        // Every "a" in the URL becomes %61 and the space becomes %20; both spellings must decode
        // to the same URI.
        assertEquals(DocumentUri.of(file), DocumentUri.of(file.url.replace(" ", "%20").replace("a", "%61")))
    }
}
