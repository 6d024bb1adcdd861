// Language server the tests start as a process (lsp4j over stdio).
package dev.ide.lsp.testserver

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.util.concurrent.CompletableFuture as CF
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

/**
 * Identifier-like words; wordAt and occurrences search only these.
 */
private val ID = Regex("[A-Za-z_][A-Za-z0-9_]*")
/**
 * The group is "" for a lens with a command, "?" for one resolved later, and "-" for neither. The
 * title is the rest without surrounding spaces, so "lens?: Debug" gives "?" and "Debug".
 */
private val LENS = Regex("lens([?-]?): *(.*?) *$")
/**
 * Advertised as executeCommandProvider, so the client sends these names through
 * workspace/executeCommand.
 */
private val COMMANDS = ("initializeParams events text register unregister applyEdit publishDiagnostics logMessage showMessage " +
    "showMessageRequest showDocument workspaceFolders configuration progress progressBegin refresh exit-now fail").split(" ")

private fun <T> done(v: T): CF<T> = CF.completedFuture(v)
/**
 * A future failed with ResponseErrorException makes lsp4j answer with that error code and message.
 */
private fun <T> fail(code: Int, msg: String): CF<T> =
    CF.failedFuture(ResponseErrorException(ResponseError(code, msg, null)))
private fun <T> CF<T>.any(): CF<Any?> = thenApply { it }
/**
 * Replaces whatever result the future has with "ok", so the test sees a plain answer.
 */
private fun CF<*>.ok(): CF<Any?> = thenApply { "ok" }
private fun range(l: Int, s: Int, e: Int) = Range(Position(l, s), Position(l, e))
/**
 * MatchResult.range is inclusive, so the end is last+1: "foo" at indices 4..6 becomes characters 4
 * to 7.
 */
private fun MatchResult.at(l: Int) = range(l, range.first, range.last + 1)

/**
 * One object serves as server, text document service and workspace service. client must be set
 * before listening starts.
 */
class TestServer(private val args: Array<String>) : LanguageServer, TextDocumentService, WorkspaceService {
    lateinit var client: LanguageClient
    private val gson = MessageJsonHandler(emptyMap()).gson
    // Each document URI maps to its full current text; insertion order makes rename and references
    // visit documents in the order they were opened.
    private val docs = LinkedHashMap<String, String>()
    // Notification handlers append to this list while the events command returns it, so a
    // copy-on-write list is used.
    private val events = CopyOnWriteArrayList<String>()
    private var initParams: InitializeParams? = null

    override fun initialize(p: InitializeParams): CF<InitializeResult> {
        initParams = p
        val c = ServerCapabilities().apply {
            // With full sync, every didChange carries the whole text.
            setTextDocumentSync(TextDocumentSyncKind.Full)
            if ("--no-lens" !in args) codeLensProvider = CodeLensOptions(true)
            setRenameProvider(RenameOptions(true))
            if ("--linked" in args) setLinkedEditingRangeProvider(true)
            setReferencesProvider(true)
            executeCommandProvider = ExecuteCommandOptions(COMMANDS)
        }
        return done(InitializeResult(c, ServerInfo("test-server", "1.0")))
    }

    override fun shutdown(): CF<Any?> = done(null)
    override fun exit() = exitProcess(0)
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun cancelProgress(p: WorkDoneProgressCancelParams) { events += "cancelProgress ${p.token.get()}" }

    override fun didOpen(p: DidOpenTextDocumentParams) = p.textDocument.run {
        docs[uri] = text
        events += "didOpen $uri $version"
    }

    override fun didChange(p: DidChangeTextDocumentParams) = p.textDocument.run {
        // With full sync, the last content change is the complete new text.
        docs[uri] = p.contentChanges.last().text
        events += "didChange $uri $version"
    }

    override fun didClose(p: DidCloseTextDocumentParams) = p.textDocument.run {
        docs.remove(uri)
        events += "didClose $uri"
    }

    override fun didSave(p: DidSaveTextDocumentParams) {}
    override fun didChangeConfiguration(p: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(p: DidChangeWatchedFilesParams) {}

    // An unknown URI yields no lines, so every search below finds nothing.
    private fun lines(u: String) = docs[u]?.lines().orEmpty()

    // The position may also sit just after the word: in "foo bar", character 3 finds "foo" (0 to
    // 3), and character 4 finds "bar".
    private fun wordAt(p: TextDocumentPositionParams) = lines(p.textDocument.uri).getOrNull(p.position.line)
        ?.let { l -> ID.findAll(l).firstOrNull { p.position.character in it.range.first..it.range.last + 1 } }

    private fun occurrences(uri: String, word: String) = lines(uri).flatMapIndexed { i, l ->
        ID.findAll(l).filter { it.value == word }.map { it.at(i) }.toList()
    }

    // Each lens covers the start of its line. A "-" lens gets neither a command nor data.
    override fun codeLens(p: CodeLensParams): CF<List<CodeLens>> =
        done(lines(p.textDocument.uri).mapIndexedNotNull { i, l ->
            val (kind, title) = LENS.find(l)?.destructured ?: return@mapIndexedNotNull null
            CodeLens(range(i, 0, 0)).apply {
                if (kind == "") command = Command(title, "test.run")
                if (kind == "?") data = JsonPrimitive(title)
            }
        })

    // Only a lens whose data is a string gets a command; any other lens comes back unchanged.
    override fun resolveCodeLens(lens: CodeLens): CF<CodeLens> = done(lens.apply {
        (data as? JsonPrimitive)?.takeIf { it.isString }?.let { command = Command(it.asString, "test.run") }
    })

    // A null answer when the position has no word tells the client nothing can be renamed there.
    override fun prepareRename(p: PrepareRenameParams):
        CF<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> =
        done(wordAt(p)?.let { Either3.forFirst(it.at(p.position.line)) })

    // Every known document with an occurrence of the word gets edits, and documents without one
    // are dropped. The name "error" fails with code 1234.
    override fun rename(p: RenameParams): CF<WorkspaceEdit?> {
        if (p.newName == "error") return fail(1234, "cannot rename to error")
        val word = wordAt(p)?.value ?: return done(null)
        val edits = docs.keys.associateWith { u -> occurrences(u, word).map { TextEdit(it, p.newName) } }
        return done(WorkspaceEdit(edits.filterValues { it.isNotEmpty() }))
    }

    // Null when there is no word or no occurrence, rather than an empty set of ranges.
    override fun linkedEditingRange(p: LinkedEditingRangeParams): CF<LinkedEditingRanges?> =
        done(wordAt(p)?.let { occurrences(p.textDocument.uri, it.value) }?.ifEmpty { null }?.let(::LinkedEditingRanges))

    // Matches come from all known documents. With a partial-result token, they go out in chunks of
    // two (five matches make chunks of 2, 2 and 1) and the final answer is empty.
    override fun references(p: ReferenceParams): CF<List<Location>> {
        val word = wordAt(p)?.value ?: return done(emptyList())
        val all = docs.keys.flatMap { u -> occurrences(u, word).map { Location(u, it) } }
        val token = p.partialResultToken ?: return done(all)
        all.chunked(2).forEach { client.notifyProgress(ProgressParams(token, Either.forRight(it))) }
        return done(emptyList())
    }

    private fun progress(t: String, v: WorkDoneProgressNotification) =
        client.notifyProgress(ProgressParams(Either.forLeft(t), Either.forLeft(v)))

    // The begin is sent only after the client accepts the created token; it is cancellable, so the
    // IDE can send cancelProgress.
    private fun begin(t: String) = client.createProgress(WorkDoneProgressCreateParams(Either.forLeft(t))).thenApply {
        progress(t, WorkDoneProgressBegin().apply { title = "Indexing"; message = "start"; percentage = 0; cancellable = true })
    }

    override fun executeCommand(p: ExecuteCommandParams): CF<Any?> {
        // The cast fails on any argument that lsp4j did not deliver as a JSON element.
        val a = p.arguments.orEmpty().map { it as JsonElement }
        fun s(i: Int) = a[i].asString
        // "refresh" sends a workspace diagnostics refresh for any name other than the four listed.
        // "exit-now" answers first and exits with code 3 from another thread 100 ms later. An
        // unknown name fails with -32601.
        return when (p.command) {
            "initializeParams" -> done(initParams)
            "events" -> done(events)
            "text" -> done(docs[s(0)])
            "register" -> client.registerCapability(RegistrationParams(listOf(
                Registration(s(0), s(1), a.getOrNull(2)?.takeIf { !it.isJsonNull })))).ok()
            "unregister" -> client.unregisterCapability(UnregistrationParams(listOf(Unregistration(s(0), s(1))))).ok()
            "applyEdit" -> client.applyEdit(ApplyWorkspaceEditParams(gson.fromJson(a[0], WorkspaceEdit::class.java))).any()
            "publishDiagnostics" -> done(client.publishDiagnostics(
                PublishDiagnosticsParams(s(0), listOf(Diagnostic(range(0, 0, 1), "test diagnostic"))))).ok()
            "logMessage" -> done(client.logMessage(MessageParams(MessageType.forValue(a[0].asInt), s(1)))).ok()
            "showMessage" -> done(client.showMessage(MessageParams(MessageType.forValue(a[0].asInt), s(1)))).ok()
            "showMessageRequest" -> client.showMessageRequest(ShowMessageRequestParams(
                a.drop(1).map { MessageActionItem(it.asString) }).apply { type = MessageType.Info; message = s(0) }).any()
            "showDocument" -> client.showDocument(ShowDocumentParams(s(0)).apply { takeFocus = true }).any()
            "workspaceFolders" -> client.workspaceFolders().any()
            "configuration" -> client.configuration(ConfigurationParams(
                a.map { ConfigurationItem().apply { section = it.asString } })).any()
            "progress" -> begin(s(0)).thenApply {
                // Report and end go out only after the begin, because both run in the same
                // continuation.
                progress(s(0), WorkDoneProgressReport().apply { message = "half"; percentage = 50 })
                progress(s(0), WorkDoneProgressEnd().apply { message = "done" })
                "ok"
            }
            "progressBegin" -> begin(s(0)).ok()
            "refresh" -> when (s(0)) {
                "codeLens" -> client.refreshCodeLenses()
                "semanticTokens" -> client.refreshSemanticTokens()
                "inlayHint" -> client.refreshInlayHints()
                "inlineValue" -> client.refreshInlineValues()
                else -> client.refreshDiagnostics()
            }.ok()
            "exit-now" -> done(Thread { Thread.sleep(100); exitProcess(3) }.start()).ok()
            "fail" -> fail(42, "failure requested")
            else -> fail(-32601, "unknown command")
        }
    }
}

fun main(args: Array<String>) {
    // --exit=N ends the process with code N before any LSP exchange.
    args.firstOrNull { it.startsWith("--exit=") }?.let { exitProcess(it.substringAfter('=').toInt()) }
    val out = System.out
    // The original stdout is kept for the protocol stream, and System.out is redirected to stderr
    // so stray prints cannot corrupt the JSON-RPC stream.
    System.setOut(System.err)
    val server = TestServer(args)
    // The client proxy is set before listening starts, so handlers can call the client from their
    // first message.
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, out).also { server.client = it.remoteProxy }
    runCatching { launcher.startListening().get() }.onFailure { System.err.println(it) }
    exitProcess(0)
}
