/*
 * Tests the server lifecycle and request plumbing: start, restart, stop, crash, failed start,
 * document synchronization, error answers, partial results and the initialize parameters. The
 * fixture's manager listener turns lifecycle callbacks into "started", "restarted", "terminated"
 * and "failed <code>" strings in the events queue, and each test reads them in order. Most tests
 * use withServer, which has already consumed "started"; the failed-start test builds its Fixture
 * directly because no start event arrives.
 */
package dev.ide.lsp

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifecycleTest {
    @Test
    fun `a server starts for an opened file and a restart starts it again`() = withServer {
        assertEquals("test-server", config.serverInfo?.name)
        // A restart reports the old server terminated and then the new one restarted; serverInfo
        // comes from the new initialize answer.
        manager.restartServers().join()
        assertEquals(listOf("terminated", "restarted"), listOf(nextEvent(), nextEvent()))
        assertEquals("test-server", config.serverInfo?.name)
    }

    @Test
    fun `a server that fails to start reports its exit code`() = Fixture(TestDescriptor("--exit=7"), mapOf("a.txt" to "")).use {
        it.open("a.txt")
        assertEquals("failed 7", it.nextEvent())
        assertTrue(it.manager.serverConfigurations().isEmpty())
    }

    @Test
    fun `stopping ends the process and reports it`() = withServer {
        // The process is kept before stopping because, after the stop, no configuration remains to
        // reach it through.
        val process = config.wrapper.process
        manager.stopServers().join()
        assertEquals("terminated", nextEvent())
        assertFalse(process.isAlive)
        assertTrue(manager.serverConfigurations().isEmpty())
    }

    @Test
    fun `a server process that dies by itself is reported terminated`() = withServer {
        // The server answers this command and exits with code 3 about 100 ms later; runCatching
        // keeps a lost answer from failing the test.
        runCatching { command("exit-now") }
        assertEquals("terminated", nextEvent())
        assertTrue(manager.serverConfigurations().isEmpty())
    }

    @Test
    fun `requests see the edits made after didOpen, and closing sends didClose`() = withServer {
        val file = file("a.txt")
        val uri = DocumentUri.of(file).toString()
        val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
        // The server syncs full text, so this single insert reaches it as didChange version 2 with
        // the whole new text.
        writeCommandAction(project, "edit") { document.insertString(0, "new ") }
        assertEquals("new foo bar\n", command("text", uri))
        // The file is closed on the EDT; after that, the server's log must show exactly open,
        // change and close in that order.
        withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).closeFile(file) }
        assertEquals(listOf("didOpen $uri 1", "didChange $uri 2", "didClose $uri"), command("events"))
    }

    @Test
    fun `an error answer reaches the caller`() = withServer {
        val error = assertThrows<ResponseErrorException> { command("fail") }
        assertEquals(42, error.responseError.code)
    }

    @Test
    fun `partial results arrive in order`() = withServer(files = mapOf("a.txt" to "foo x foo\nfoo\nfoo foo\n")) {
        @Suppress("UNCHECKED_CAST")
        val entry = config as dev.ide.lsp.impl.ServerEntry<LanguageServer>
        val params = ReferenceParams(DocumentUri.of(file("a.txt")).asIdentifier(), Position(0, 0), ReferenceContext(true))
        val locations = entry.requestPartialResults(params, Location::class.java) { server, p ->
            server.textDocumentService.references(p)
        }.toList()
        assertEquals(listOf(0 to 0, 0 to 6, 1 to 0, 2 to 0, 2 to 4), locations.map { it.range.start.line to it.range.start.character })
    }

    @Test
    fun `the client capabilities carry the LSP values`() = withServer {
        // The answer arrives as generic JSON values, so it is serialized with lsp4j's own gson and
        // read back as InitializeParams.
        val gson = MessageJsonHandler(emptyMap()).gson
        val params = gson.fromJson(gson.toJsonTree(command("initializeParams")), InitializeParams::class.java)
        val capabilities = params.capabilities
        assertEquals(listOf("utf-16", "utf-8", "utf-32"), capabilities.general.positionEncodings)
        assertEquals("marked", capabilities.general.markdown.parser)
        assertEquals(listOf("create", "delete", "rename"), capabilities.workspace.workspaceEdit.resourceOperations)
        assertEquals(listOf("comment", "imports", "region"), capabilities.textDocument.foldingRange.foldingRangeKind.valueSet)
        assertEquals(listOf("relative"), capabilities.textDocument.semanticTokens.formats)
        assertEquals(DocumentUri.of(project.basePath!!.let { "file://$it" }).toString(), params.workspaceFolders.single().uri)
    }
}
