/*
 * Connects a language server's client-side calls to the IDE. It tracks which documents are managed
 * and records dynamic capability registrations. It applies workspace edits inside write commands,
 * republishes diagnostics and refresh requests on project message-bus topics, and shows messages,
 * dialogs and documents on the EDT. Work-done progress notifications go to a progress manager,
 * while partial results go to tasks held by the server wrapper. The server wrapper and
 * configuration are assigned after construction, so several handlers check whether they are
 * initialized and log or fall back instead of failing. Log text comes from decrypt(), which reads
 * a table that the companion's init block fills before log is created.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.WorkDoneProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Implementation of the LSP4J `LanguageClient` API for [IdeLanguageClient].
 */
@Suppress("UnstableApiUsage")
internal open class LanguageClientImpl(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, LanguageClientAdapter {
    /**
     * Assigned through setServer. handlePartialResult reads it without a check, so it must be set
     * before any partial-result notification arrives. forwardToServer checks it first.
     */
    private lateinit var server: LanguageServerWrapper<*>
    /**
     * applyEdit and publishDiagnostics log and return when this is unset, and the message handlers
     * fall back to a bundle name. requestRefresh only asserts it, so with assertions off an unset
     * value throws UninitializedPropertyAccessException there.
     */
    lateinit var configuration: LanguageServerConfiguration<*>
    /**
     * Filled and emptied only by registerCapabilities and unregisterCapabilities here, one
     * registration at a time.
     */
    val serverCapabilities: ServerCapabilitiesStore = ServerCapabilitiesStoreImpl()
    /**
     * A copy-on-write set lets isManaged run alongside manage and unmanage without locking. Adding
     * a URI twice leaves one entry.
     */
    private val managedUris: MutableSet<DocumentUri> = CopyOnWriteArraySet()
    /**
     * When the progress manager needs to cancel a token, it calls forwardToServer, which sends a
     * cancel request to the server.
     */
    private val progressHandler = WorkDoneProgressManager(
        project,
        sendCancel = { value -> forwardToServer(value) },
    )

    /**
     * A missing capability is only logged as an error, so the caller goes on to handle the
     * progress message anyway.
     */
    private fun requireFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            log.error(decrypt(-23432, 494) + feature)
        }
    }

    fun setServer(server: LanguageServerWrapper<*>) {
        this.server = server
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates. Any other
     * exception from the progress manager is logged as a warning, so shutdown itself does not
     * throw it.
     */
    fun shutdown() {
        try {
            progressHandler.shutdown()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decrypt(-23433, -19278), e)
        }
    }

    override fun isManaged(document: DocumentUri): Boolean =
        document in managedUris

    /**
     * Returns false when the file's URI is already in the set.
     */
    override fun manage(file: VirtualFile): Boolean = managedUris.add(DocumentUri.of(file))

    /**
     * Removing a URI that was never managed logs an error and returns false rather than throwing.
     */
    override fun unmanage(document: DocumentUri): Boolean {
        val result = managedUris.remove(document)
        if (!result) {
            log.error(decrypt(-23430, 18750) + document)
        }
        return result
    }

    /**
     * Logs the token at debug level, then asks the progress manager to cancel the progress for
     * that token.
     */
    fun cancelWorkDoneProgress(token: Either<String, Int>) {
        log.debug(decrypt(-23451, -4769) + token)
        progressHandler.cancelProgress(token)
    }

    /**
     * Registrations are applied to the store in the order the server lists them.
     */
    override suspend fun registerCapabilities(params: RegistrationParams) {
        for (registration in params.registrations) {
            serverCapabilities.register(registration)
        }
    }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        for (unregistration in params.unregisterations) {
            serverCapabilities.unregister(unregistration)
        }
    }

    /**
     * Without a configuration there is no position encoding to convert edit ranges, so the server
     * gets applied=false. Otherwise the edit runs inside one write command labelled with the
     * server's label or a bundle default. All documents are then committed on the EDT, so PSI
     * matches the new text before applied=true is returned.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!::configuration.isInitialized) {
            log.error(decrypt(-23426, -30378))
            return ApplyWorkspaceEditResponse(false)
        }
        val label = params.label ?: LanguageServerMessageBundle.i18n(decrypt(-23428, 1607))
        writeCommandAction(
            project,
            label,
        ) {
            WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, params.edit)
        }
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(params: Any?) = Unit

    /**
     * syncPublisher delivers to subscribers synchronously, so every receivedPushDiagnostics
     * handler runs before any afterReceivedPushDiagnostics handler. After that, a refresh is
     * requested for this one document URI.
     */
    override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            log.error(decrypt(-23440, 6657))
            return
        }
        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        listener.receivedPushDiagnostics(configuration, diagnostics)
        listener.afterReceivedPushDiagnostics(configuration, diagnostics)
        requestRefresh(
            EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(diagnostics.uri),
        )
    }

    /**
     * The message is logged before the suppression check, so suppressed messages still reach the
     * server's debug log. The display type chosen by the descriptor's customization decides
     * between a notification in its group and a modal dialog whose icon follows the message type.
     * The title is the server's reported name, or a bundle string when the configuration or server
     * info is missing.
     */
    override suspend fun showMessage(message: MessageParams) {
        descriptor.serverSupport.logger.debug(decrypt(-23452, 5345) + message.type + decrypt(-23455, 24982) + message.message)
        val messageDisplay = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = messageDisplay.getMessageType(message)
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(-23439, -25343))
        withContext(Dispatchers.EDT) {
            if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
                val group = messageDisplay.notificationGroup(message)
                val type = messageDisplay.toNotificationType(message.type)
                val notification = group.createNotification(
                    serverName,
                    message.message,
                    type,
                )
                messageDisplay.updateNotification(descriptor, notification, message)
                notification.notify(project)
            } else {
                val icon = getIcon(message.type)
                Messages.showMessageDialog(
                    project,
                    message.message,
                    serverName,
                    icon,
                )
            }
        }
    }

    /**
     * Null tells the server that no action was chosen. When actions is null, no buttons are shown,
     * and button 0 is the default. The returned button index is mapped back with getOrNull, so
     * closing the dialog, which gives an index outside the list, also yields null.
     */
    override suspend fun showMessageRequest(request: ShowMessageRequestParams): MessageActionItem? {
        // No user interaction in unit tests
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return null
        }
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(-23450, -23612))
        return withContext(Dispatchers.EDT) {
            val buttons = request.actions?.map(MessageActionItem::getTitle).orEmpty().toTypedArray()
            val index = Messages.showDialog(
                project,
                request.message,
                serverName,
                buttons,
                0,
                getIcon(request.type),
            )
            request.actions?.getOrNull(index)
        }
    }

    /**
     * A URL the virtual file system cannot resolve gives success=false without opening anything. A
     * null takeFocus counts as false. Success means an editor was actually returned.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
                ?: return@withContext ShowDocumentResult(false)
            val editor = FileEditorManager.getInstance(project)
                .openTextEditor(OpenFileDescriptor(project, file), params.takeFocus == true)
            ShowDocumentResult(editor != null)
        }
    }

    /**
     * Uses the same debug format as showMessage but never shows anything to the user.
     */
    override suspend fun logMessage(message: MessageParams) =
        descriptor.serverSupport.logger.debug(decrypt(-23452, 5345) + message.type + decrypt(-23455, 24982) + message.message)

    /**
     * Produces one workspace folder for each file that the descriptor's workspace-folder provider
     * finds for this project.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> =
        descriptor.workspaceFolders.findWorkspaceFolders(project).map { file -> createWorkspaceFolder(file) }

    /**
     * Results are mapped item by item, so the list has the same length and order as the requested
     * items.
     */
    override suspend fun workspaceConfiguration(configurationParams: ConfigurationParams): List<Any> {
        val clientConfiguration = descriptor.clientConfiguration
        return configurationParams.items.map { item -> clientConfiguration.getConfigurationValue(item) }
    }

    /**
     * The token is registered with the progress manager even if the capability check only logs.
     */
    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressHandler.createWorkDoneProgress(params.token)
    }

    /**
     * A Left value is a work-done progress update. A Right value is a partial-result payload.
     * Either way a null token makes requireNotNull throw IllegalArgumentException. For Begin and
     * Report, a missing cancellable flag counts as false, and the percentage is passed through
     * unchanged, including null.
     */
    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            requireFeature(ClientFeatures.Window.workDoneProgressCreate)
            val token = requireNotNull(params.token) { decrypt(-23427, -17602) }
            when (val value = params.value.left) {
                is WorkDoneProgressBegin ->
                    progressHandler.beginProgress(
                        value = token,
                        title = value.title,
                        subtitle = value.message,
                        cancellable = value.cancellable ?: false,
                        percentage = value.percentage,
                    )

                is WorkDoneProgressReport ->
                    progressHandler.reportProgress(
                        token,
                        value.message,
                        cancellable = value.cancellable ?: false,
                        percentage = value.percentage,
                    )

                is WorkDoneProgressEnd ->
                    progressHandler.endProgress(value = token, message = value.message)

                // A Left holding null is ignored.
                null -> Unit
            }
        } else if (params.value.isRight) {
            // Partial results are routed by token to the matching task in the server wrapper.
            val token = requireNotNull(params.token) { decrypt(-23425, 16189) }
            handlePartialResult(
                token,
                params.value.right,
            )
        }
    }

    /**
     * Trace messages are discarded.
     */
    override fun logTrace(params: LogTraceParams?) = Unit

    /**
     * Each refresh request publishes its reason without a document URI, unlike publishDiagnostics,
     * which names the document.
     */
    override suspend fun refreshSemanticTokens() {
        requestRefresh(EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        requestRefresh(EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        requestRefresh(EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        requestRefresh(EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        requestRefresh(EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * The assert runs only when JVM assertions are enabled. Listeners get refreshRequested and
     * then afterRefreshRequested, both synchronously on the calling thread.
     */
    private fun requestRefresh(reason: EditorRefreshReason, uri: DocumentUri? = null) {
        assert(::configuration.isInitialized) { decrypt(-23429, -29046) }
        val listener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        listener.refreshRequested(this.configuration, reason, uri)
        listener.afterRefreshRequested(this.configuration, reason, uri)
    }

    /**
     * An unknown token is dropped; the debug check skips building the log text when debug logging
     * is off. A null value or an empty JSON array closes the task. Any other value is cast to
     * JsonArray and sent to the task, and a non-array throws ClassCastException at the cast when
     * assertions are off. Both close and send are launched on the task's own coroutine scope, so
     * this non-suspending notification path does not wait for them.
     */
    private fun handlePartialResult(token: Either<String, Int>, responseValue: Any?) {
        val task = server.progressTasks[token]
        if (task == null) {
            if (log.isDebugEnabled) {
                log.debug(decrypt(-23435, 25589) + token)
            }
            return
        }
        if (responseValue == null || (responseValue is JsonArray && responseValue.isEmpty)) {
            log.debug(decrypt(-23436, -8365) + token)
            task.coroutineScope.launch {
                task.close()
            }
            return
        }
        assert(responseValue is JsonArray) { decrypt(-23431, 11681) }
        val array = responseValue as JsonArray
        task.coroutineScope.launch {
            task.send(array)
        }
    }

    /**
     * Before setServer, the cancel is only logged as a warning and dropped. Afterwards the cancel
     * request is launched on the server wrapper's coroutine scope, so the progress manager's
     * callback returns at once.
     */
    private fun forwardToServer(value: Either<String, Int>) {
        if (!::server.isInitialized) {
            log.warn(decrypt(-23438, -7874) + value)
            return
        }
        server.coroutineScope.launch {
            server.languageServer.cancelProgress(WorkDoneProgressCancelParams(value))
        }
    }

    companion object {
        /**
         * unpack cycles through these seven entries by character index modulo 7.
         */
        private val MASK = intArrayOf(98, 48, 32, 63, 58, 89, 104)

        /**
         * Holds 256 entries, so any low byte of a character is a valid index. decrypt uses the
         * entry picked by the first stored character as an offset subtracted from both seed bytes.
         */
        private val SEEDS = intArrayOf(
            165, 172, 203, 122, 121, 104, 35, 146, 57, 145,
            155, 42, 24, 95, 38, 13, 242, 252, 78, 204,
            126, 63, 90, 220, 3, 33, 59, 161, 108, 114,
            6, 130, 5, 70, 28, 96, 153, 206, 215, 207,
            154, 158, 75, 247, 218, 196, 55, 97, 27, 191,
            193, 189, 137, 222, 232, 228, 208, 101, 29, 201,
            253, 162, 87, 60, 227, 170, 212, 30, 200, 229,
            10, 82, 109, 107, 46, 233, 157, 93, 34, 66,
            115, 8, 177, 83, 225, 40, 81, 92, 99, 246,
            12, 194, 119, 80, 211, 74, 160, 20, 2, 132,
            94, 223, 176, 202, 175, 187, 209, 77, 152, 84,
            238, 230, 239, 250, 251, 236, 182, 245, 169, 178,
            105, 214, 216, 183, 64, 123, 235, 148, 22, 181,
            150, 217, 127, 88, 86, 136, 106, 110, 14, 118,
            15, 65, 151, 219, 120, 26, 156, 192, 68, 54,
            116, 62, 159, 241, 98, 25, 45, 112, 102, 198,
            52, 171, 179, 11, 244, 89, 19, 53, 234, 231,
            174, 240, 47, 144, 1, 103, 16, 50, 79, 226,
            49, 76, 58, 185, 248, 129, 67, 4, 199, 168,
            139, 140, 173, 135, 51, 124, 237, 32, 186, 138,
            249, 18, 205, 44, 21, 243, 31, 128, 41, 9,
            134, 48, 91, 17, 195, 166, 117, 36, 37, 7,
            163, 133, 23, 164, 61, 147, 125, 255, 73, 213,
            56, 71, 197, 143, 254, 113, 224, 39, 0, 167,
            72, 100, 188, 210, 141, 131, 180, 221, 43, 85,
            149, 190, 111, 142, 69, 184,
        )

        // Encoded string table; entries are decoded lazily by decrypt()
        private val encrypted: Array<String?> = arrayOfNulls(21)
        /**
         * A per-index cache of decoded strings, filled the first time decrypt is asked for that
         * index.
         */
        private val decrypted: Array<String?> = arrayOfNulls(21)

        /**
         * The first unpack starts filling at index 0 with first chunk length 'E'.code and key 24,
         * and returns the next free index. The second call continues from that index with first
         * length 24 and key 95. Companion members initialize in declaration order, so this block
         * runs before log, which needs decrypt.
         */
        init {
            val count = unpack(":\u00cdK7*\u00fcP\u0011\u00c5\u00cd\u00df\u0090gs%`\u00be\u00bd\u00b3]\u00fe\u0088V\u00f42\u00c0\u00a8\u00f4\u00e5\u00e5\u00cf\u00a7\u0097\u00c0!\"\u00eb\u00e4\u0013\"\u00d6\u001d\u001c\u00cew\u000b\u008a\u0089\u00d9Y\u00b5\u00e1\u00a9\u008a\u00c7\u0001\u00c0C\u009fs\u00fb_h:\u00c6{\"\u00f2\u00fd:\u00fe)\u0080>`\u00f9\u0010\u0000\u00b76\u009b_\u00a7pg\u00bb\u00cc1\u00c4\u00ca\u0015\u00bf\u0083V\$%d\u00f1\u00f0\u00de\n\\\u00ec\u00a1\u008a\u00e5\u0088\u0087\u00ac\u0090\u008bgnv\u0080D\u0088\u0010\u00b0\u0012\u0092\u00eb;\u00c9%e\u0005\u00093(C>[M]\u0009\u00da\u0084\u00c3\u00f9\u00c2v\u00d5K\u00d0\u0081}\u00abA\u00aa\u0093bg\u0089Os^\u0085\u00bb\u00d6\u000e\u000f\u008a\u009a\u00b9H5n\u0088A\u00ea\u00f7\u00e8`el\u00ca\u0098*\u00b0\u0001W\u0013K\u0093q\u00efR\u0092\u0099X\u009b\u00f2\u00f9\u00a4\u00bb\u000f\u00eaS\u00a0\u0086\u0019C\$\u001a\u00ef\u00d6\u009f\u00ed\u00eb\u00b6W\u000c\u00eb\u0087<\u0014#\u00d0\u008a\u000f[+\u001ehI\u001c\u00b4\u0087\u00ef-%\u00c2\u009b\u00dc\u008e\u00d9\u00f9\u00d4Ur\u00cd\u00d1]aFSu\u00a1\u00d4\u00da\u00cf\u00ed\u0015\u0007\u00b1<)\u00fbS\u00cc7\u0019\u0017\u00c3<G\u00cf\u00de\u00b2#\u00a4]}n[\u00e7~hL\u00e2:J\u00f5\u00fb\u00d8\u00f5<1((\u001b\u0081\u00af\u00fb\u00ff\u0092\u00ff\$)\u0088\u00ef\u00d9O\u008eq7Ke\u00b9\u007fS%\u00e1\u00af\u00d0kp\u0003q\u00a5=\u00e1}\u009d\u0016Zi\\\u00b2\u00aae+\u00f9\u00bf\"k\u000e1\u00a1\u00e2.\u00c8\u0080\u00cb\u00b2\u00c9\u00d7\u0098\u0082\u0097\u00f0\u009b\u00edtT\u0097=b\u00ed\u009a\u009b\"W\u00b0R\u00dd~|\u001c[B\u009f\u00d3\u0080\u00ce\u007f{'W|\u00f2@'\u00b7\u00ee\u0014\u00efQ\u00a3\u0085\"\u00afxF\u00cd\u0005\u001b\u00fc\u00f7\u00035\nu\u0009\u00e1/jk\u00e7hT55U\u00e6`\u00d8\u0096`y\u00fd\u0087T}\u001ek\n2Z6u\u00da\u0091\u00ee\u0004\u00b0\u0019\u00c2\u00b8\u00cb\u00bcCXa;\u0008\u00c3\u00dc\u0094\u00bd\u008eYt\u009e\u00c0D\u0089\u00f0\u00ad\u00d5\u00dfi\u00b3bx\u001b\u0085\u00fc(\u00b9P\u00b5O\u0010P\u00c3\u00b6k\u00af\u00b6\u00b1L\u00b2a\u00ed\u0080\u008bz\u00f22\u008d\u0008*:\u00f8'\u0000\u0091=\u00ab\u0089\u009d\u00fdI\u00c0\u001a\u00da\u00fe\u00b4\u00cb\u00ca\u00f7C\u00fc\u008a\u0097\u00d6\u0083\u00ab\u00c8>\u0000\u00a4L,\u00a4VX\u00ad\u0097U\u00ca\u00c1*\u00d4O\u00d2\u00df/\u00e6\u007f\u00dab\u00bfe\u0086*\u00ce\u00b6\u0000S\u00f2:\u007f*O\u00c5W\u0019\u00d9\u0006Q\u00c0\u008e\u00db\"pKm0{\u0011Z\u0084D\u0088?\u00da\u0084S\u009eSR\u001c50\u00fc\u00bb\u008d;\u00fc~qTGx\u00ef\u00a2\u00e4\u0013\u001d\u0082\u0015\u00d6\u00f2_4\u0003\u00e1\u00ea\u00d8\u00a2\u00f4Ja\u00d5\u000f\u00f6?\u00c4\u000b\u00f4\u0002\u00e1^\u00c7\u00d6\u007f\u0090\u00dfr\u00b4\u0017\u00ab\u0085O.\u00f6\u00c8W3R\u00f8\u00e2{\u00b1\u00fd\u00bc~\u00fcP\u00f60\u00af\u00ee\u0092\u00c5\u00cf\u00c4\u0096E\u00df\u00c5\u00ed~R\u00a7O_u\u00d4\u00a8*\u009a\u00d3\u00d5\u0019'l\u00afi\u00a8", 'E'.code, 24, 0)
            unpack("\u000c\u008a\u00aa~D\u00c13\u0080A\u00e4a>\u00c9\u00b5HtZ\u00f4\u00a3*A\u00058\u00a2\u001f\u0016\u00f8_\u00bc\u00a7\u00fe\u00ca\u00aa_\u00ae\u00e5\u00a3\u00fd\u0004\u00ab\u0018\u00cfi\u00f5\u00c0\u00a6\\\u000bB\u00b72\u0012\u0092\u0005\u00fcE\u0014\u00a6\u00f1G\u000c;A\u0015\u0085`\u00ee#\u00b1/\u001e\u00a26\u00f6c\u00ff\u0087\u0001\u0010\u0013\u00e3\u0086\u00cb\u00e2\u00aa\u009c)6\"\u0090aG\u0007\u00dc\u00d2\u0086\u0008\u0093\u00a3\u0003\u0086\u0008\$", 24, 95, count)
        }

        /**
         * log is declared after the init block because its name comes from the table that block
         * fills.
         */
        internal val log = Logger.getInstance(decrypt(-23437, 10193))

        // Splits a packed blob into length-prefixed chunks and stores them in the table
        private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
            // Each chunk after the first is preceded by one character whose code is that chunk's
            // length. position starts at -1 and is incremented at the top of each pass to step
            // over that length character. For example, with firstLength 3, the first chunk is
            // substring(0, 3) and position becomes 3. If the blob is longer, packed[3] gives the
            // next length and that chunk starts at 4. Characters are XORed with key xor MASK[i %
            // 7]. The return value is the index after the last chunk stored.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor MASK[i % 7])).toChar()
                }
                encrypted[count++] = String(chars).intern()
                position += length
                if (position >= packed.length) return count
                length = packed[position].code
            }
        }

        /**
         * The table index is the low 16 bits of id XORed with 0xffffa475. For example, an id whose
         * low 16 bits are 0xA476 maps to index 3. The index must be one that unpack filled, or the
         * !! throws.
         */
        private fun decrypt(id: Int, seed: Int): String {
            val index = (id xor 0xffffa475.toInt()) and 0xffff
            if (decrypted[index] == null) {
                val chars = encrypted[index]!!.toCharArray()
                val offset = SEEDS[chars[0].code and 0xff]
                // Both keys come from a seed byte minus the offset, wrapped into 0..255. For
                // example, a low byte of 10 with offset 20 gives -10, then 246.
                var even = (seed and 0xff) - offset
                if (even < 0) {
                    even += 256
                }
                var odd = ((seed and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate keys. After each character is decoded, its
                // key is rotated right by 3 within 8 bits and XORed with the decoded character.
                // For example, key 0x01 rotates to 0x20. Each output therefore depends on the
                // characters before it at the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded string is interned and cached, so later calls with the same id skip
                // decoding and return the same instance.
                decrypted[index] = String(chars).intern()
            }
            return decrypted[index]!!
        }

        /**
         * Error and Warning get their own dialog icons. Every other message type, such as Info or
         * Log, gets the information icon.
         */
        @JvmStatic
        private fun getIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }
    }
}
