/*
 * Performs an LSP rename for the symbol at the editor caret and applies the server's WorkspaceEdit
 * to the project. The interactive path first asks servers for linked editing ranges and, if one
 * answers, starts an in-place rename over them. Otherwise it walks the rename-capable servers in
 * order, uses prepareRename (where supported) or the client's identifier lookup to find the old
 * name, prompts for a new name and sends textDocument/rename. Server requests run inside a modal
 * progress coroutine, document reads are wrapped in read actions, and dialogs, hints and in-place
 * editing switch back to the EDT. All user-facing message keys are decoded and cached on first use
 * by the private companion.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.inplace.inplaceRename
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import kotlin.coroutines.cancellation.CancellationException

/**
 * This renamer is used to handle the LSP [WorkspaceEdit] result, even if there
 * are multiple configured servers.
 * In this case, the first server that handles the rename is used.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
    /**
     * The same text is reused as the prompt of the new-name input dialog in the interactive
     * rename.
     */
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-1982, 21205))

    /**
     * Must be called on the EDT and returns silently if the data context lacks a project, editor
     * or file; the caret offset is read once here and passed down, so later steps work from this
     * offset.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val doc = editor.document
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(-1978, 16919)),
        ) {
            // Linked editing wins whenever any server returns a non-empty range list; the
            // dialog-based rename runs only when none did.
            if (!renameWithLinkedEditingRanges(project, fileUri, file, editor, doc, editorOffset)) {
                performInteractiveLanguageServerRename(project, file, editor, editorOffset, fileUri)
            }
        }
    }

    /**
     * Used only under unit test mode: it skips linked editing and the dialog and sends the given
     * name straight to each rename-capable server in turn. Because requestRename returns true on
     * any reply, even a null edit, the loop moves on to the next server only after a read-only or
     * server error has already been notified.
     */
    override fun performRename(newName: String) {
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decryptString(-1979, 29462)
        }
        ThreadingAssertions.assertEventDispatchThread()
        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val doc = editor.document
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { cfg ->
            cfg.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }.takeIf { it.isNotEmpty() } ?: return

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(-1981, 22661)),
        ) {
            for (config in configurations) {
                // Each configuration has its own position encoding, so the same offset can map to
                // a different Position per server and is converted inside the loop.
                val position = readAction {
                    config.positionEncoding.offsetToPosition(doc, editorOffset)
                }
                if (requestRename(config, fileUri.asIdentifier(), position, newName)) {
                    break
                }
            }
        }
    }

    /**
     * Tries each rename-capable server in order and stops at the first that accepts the position.
     * The error hint is shown when every server declined or when a ResponseErrorException escapes
     * a server query, which also stops the remaining servers from being tried; in the first case
     * renameError stays null.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri,
    ) {
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { cfg ->
            cfg.isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }

        var renameError: ResponseErrorException? = null
        try {
            val documentIdentifier = fileUri.asIdentifier()
            for (configuration in configurations) {
                val success = performInteractiveLanguageServerRename(
                    project,
                    configuration,
                    editor,
                    editorOffset,
                    virtualFile,
                    documentIdentifier,
                )
                if (success) {
                    return
                }
            }
        } catch (e: ResponseErrorException) {
            renameError = e
        }

        // Hints are editor UI, so this runs on the EDT even though the caller is inside the modal
        // progress coroutine.
        withContext(Dispatchers.EDT) {
            HintManager.getInstance().showErrorHint(editor, RefactoringBundle.getCannotRefactorMessage(renameError?.message))
        }
    }

    /**
     * Returns false to let the caller try the next server, and true once this server has taken
     * over, which happens as soon as the dialog is reached, even if the user cancels or the rename
     * request fails.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
        documentIdentifier: TextDocumentIdentifier,
    ): Boolean {
        val position = readAction {
            configuration.positionEncoding.offsetToPosition(editor.document, editorOffset)
        }
        val supportsPrepareRename =
            configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val prepareRenameResult: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
            if (supportsPrepareRename) {
                configuration.sendRequestAsync { server ->
                    server.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
                }
            } else {
                null
            }
        // A server that supports prepareRename but answers null rejects this position, so the next
        // server gets a chance; a server without prepareRename also leaves the result null but
        // falls through to the client-side identifier lookup below.
        if (supportsPrepareRename && prepareRenameResult == null) {
            // No rename possible at this position
            return false
        }

        val oldName = readAction {
            val editorText = editor.document.charsSequence
            val textRange: TextRange? = when {
                prepareRenameResult == null -> {
                    configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                        editor.document,
                        editorOffset,
                        null,
                    )
                }
                prepareRenameResult.isFirst -> { // Range
                    rangeToTextRange(configuration.positionEncoding, editor.document, prepareRenameResult.first)
                }
                prepareRenameResult.isSecond -> { // PrepareRenameResult result
                    rangeToTextRange(configuration.positionEncoding, editor.document, prepareRenameResult.second.range)
                }
                prepareRenameResult.isThird -> { // PrepareRenameDefaultBehavior
                    if (prepareRenameResult.third.isDefaultBehavior) {
                        configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                            editor.document,
                            editorOffset,
                            null,
                        )
                    } else {
                        null
                    }
                }
                else -> null
            }
            // A null range makes the whole read action null, and the elvis below turns that into
            // false so the next server is tried.
            textRange?.subSequence(editorText)?.toString()
        } ?: return false

        // Cancelling the dialog returns null and leaves withContext without a request, yet the
        // method still returns true, so no further server is asked.
        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                getPresentableText(),
                RefactoringBundle.message("rename.title"),
                null,
                oldName,
                null,
            ) ?: return@withContext
            // The Boolean result is ignored because requestRename has already notified the user
            // about any failure.
            requestRename(configuration, documentIdentifier, position, newName)
        }
        return true
    }

    /**
     * Sends textDocument/rename and applies a non-null WorkspaceEdit inside one write command, so
     * the whole edit forms a single command. Returns true after any reply, including a null edit
     * where nothing changes; returns false only after a read-only or server error has been shown
     * as a notification.
     */
    internal suspend fun requestRename(
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): Boolean {
        try {
            val renameResult = configuration.sendRequestAsync { server ->
                server.textDocumentService.rename(RenameParams(documentIdentifier, position, newName))
            }
            if (renameResult != null) {
                writeCommandAction(
                    configuration.project,
                    RefactoringBundle.message(decryptString(-1983, -22579)),
                ) {
                    WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, renameResult)
                }
            }
            return true
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine, for example from the modal progress,
            // propagates instead of being reported as a rename failure.
            throw e
        } catch (e: ReadOnlyModificationException) {
            // Raised while applying the edit to a read-only document; reported through the
            // rename-error message group of this server's client customization.
            configuration.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError,
            ).createNotification(
                LanguageServerMessageBundle.i18n(decryptString(-1980, -13611)),
                LanguageServerMessageBundle.i18n(decryptString(-1977, -30182)),
                NotificationType.ERROR,
            ).notify(configuration.project)
        } catch (e: ResponseErrorException) {
            // When the server error carries a message, the notification shows the error code with
            // the message escaped for HTML; otherwise a generic text is used.
            val error = e.responseError
            val errorMessage = error?.message?.let {
                LanguageServerMessageBundle.i18n(
                    decryptString(-1972, 27494),
                    error.code,
                    MarkupEscaping.escapeForHtml(error.message),
                )
            } ?: LanguageServerMessageBundle.i18n(decryptString(-1971, 20804))

            configuration.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError,
            ).createNotification(
                LanguageServerMessageBundle.i18n(decryptString(-1969, 23451)),
                errorMessage,
                NotificationType.ERROR,
            )
                .notify(configuration.project)
        }
        return false
    }

    /**
     * Asks each server that supports linked editing ranges for ranges at the caret, skipping
     * servers that reply null or with an empty list. The first returned range supplies the old
     * text, and the target also carries the file, offset, configuration id and full range list for
     * the in-place rename. Returns true once a server supplied ranges, even if the editor has no
     * project and no rename starts; returns false when no server did.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int,
    ): Boolean {
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { cfg ->
            cfg.isSupported(virtualFile, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        }
        for (configuration in configurations) {
            val position = readAction {
                configuration.positionEncoding.offsetToPosition(document, fileOffset)
            }
            val params = LinkedEditingRangeParams().apply {
                this.textDocument = fileUri.asIdentifier()
                this.position = position
            }
            val renameRanges = configuration.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(params)
            }
            if (renameRanges == null || renameRanges.ranges.isEmpty()) {
                continue
            }
            // Converting the LSP range needs the document, so it runs in a read action with this
            // server's encoding.
            val rangeToReplace = readAction {
                rangeToTextRange(configuration.positionEncoding, document, renameRanges.ranges.first())
            }
            val oldText = rangeToReplace.subSequence(document.charsSequence).toString()
            val linkedEditingRangeTarget = LinkedEditingRangeTarget(
                oldText,
                DocumentUri.of(virtualFile),
                fileOffset,
                configuration.id,
                renameRanges,
            )
            // In-place rename drives the editor, so it is started on the EDT.
            withContext(Dispatchers.EDT) {
                val editorProject = editor.project ?: return@withContext
                inplaceRename(editorProject, editor, linkedEditingRangeTarget)
            }
            return true
        }
        return false
    }

    /**
     * Holds the decoding state for the message keys used above: the init block fills
     * encodedStrings once, and decryptString turns an entry into its final text on first request.
     */
    private companion object {
        // Substitution table of the string cipher
        private val decodingTable = intArrayOf(
            88, 217, 146, 74, 16, 199, 141, 15, 114, 250, 132, 120, 153, 86, 108, 224,
            204, 64, 25, 33, 60, 51, 242, 97, 233, 170, 245, 139, 140, 155, 63, 220,
            92, 21, 98, 99, 246, 42, 52, 189, 230, 240, 9, 151, 147, 251, 61, 124,
            200, 122, 193, 215, 235, 30, 49, 178, 10, 23, 26, 79, 232, 94, 62, 119,
            182, 125, 35, 149, 179, 12, 229, 252, 216, 14, 123, 22, 91, 31, 84, 137,
            225, 167, 75, 90, 38, 138, 166, 208, 205, 7, 53, 255, 164, 191, 65, 39,
            121, 126, 152, 118, 142, 239, 46, 129, 73, 254, 154, 13, 1, 109, 192, 231,
            222, 18, 165, 54, 89, 211, 247, 45, 110, 130, 201, 158, 5, 195, 105, 47,
            196, 168, 218, 188, 172, 183, 223, 135, 24, 3, 72, 29, 66, 117, 203, 157,
            56, 20, 202, 107, 145, 150, 43, 244, 180, 228, 185, 80, 44, 197, 40, 37,
            159, 227, 17, 241, 59, 143, 87, 48, 174, 198, 237, 253, 243, 175, 115, 82,
            41, 95, 111, 4, 70, 6, 28, 76, 209, 96, 190, 238, 8, 136, 176, 112,
            163, 78, 113, 36, 234, 34, 219, 186, 32, 248, 2, 226, 177, 0, 69, 162,
            50, 27, 181, 161, 194, 187, 160, 100, 221, 68, 156, 148, 101, 212, 236, 134,
            57, 102, 171, 249, 207, 104, 106, 81, 131, 169, 103, 144, 214, 116, 11, 71,
            127, 83, 133, 67, 93, 213, 173, 19, 128, 58, 210, 85, 184, 77, 206, 55,
        )

        /**
         * Filled once by init with the chunks after the first XOR pass; decryptString reads an
         * entry by index and asserts it is non-null.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache parallel to encodedStrings; a slot stays null until decryptString first produces
         * that string.
         */
        private val decodedStrings: Array<String?>

        /**
         * Splits two packed data strings into chunks, passes each through decodeChunk with that
         * pass's key and stores the results in order in the 12-slot array. The first chunk's
         * length comes from a literal; every later chunk is preceded by one character whose code
         * is its length. After the first string runs out, the second is loaded with its own
         * starting length and key, and the loop ends when the second runs out.
         */
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = "\u00abx\$f\u00fc\u00cb\u000b\u00ab\u0010\u00cd\u0090A\u0091\r\u00c6(\u00f8\u0008~\u0082\"\u00aa\u0008\u00bdN<b\u00d9\u00bc\u008e9s\u0016\u00c4V<\u00ed\u00a6\u00f2\u00e0\u00cc\u0017RyX\u00b5Mw\u009c*H)F\u00c1O\u008c\u00bf\u0097M\u00aa\u00046R\u00b4\u008a"
            var dataLength = data.length
            var chunkLength = ')'.code
            // Starts at -1 because the loop increments before reading: the first chunk starts at
            // 0, and afterwards the increment skips the length character the previous iteration
            // left offset on. For example, with a first length of n the chunk is data[0, n),
            // offset becomes n, data[n] gives the next length, and the next chunk starts at n + 1.
            var offset = -1
            var key = 39
            var secondPass = false
            // Each chunk is prefixed by its length
            while (true) {
                offset++
                strings[count++] = decodeChunk(data.substring(offset, offset + chunkLength), key)
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                secondPass = true
                data = "\u0097S\u0089p\u00a0\u008d\u00f5\u00d5\u0087\u00bb\u00ed{\u00ce\u0089t\u00e5-\u008e\u009f`\u00d5\u00ef\u00d5\u00a6\u0007\\\u0009ROX\u00df7\u0084\u00d3D\u0002^\u00d9\u00a4*\u0004l\u00a5\u0090\u00b8a\u00f7\u008a\u00fb\u009d\u0099?\u00c4\u00b6\u0018+W\u001c\u00fftf\u0000\u00f4\u009c\u00a5lk\u00a7\u00e95\u00e7p\u00b9\u00d0\u00d7\u00ca\u00a9\u000c\u0002\u00cd3(\u0017\u00d1t\\`\u00b9\u00b9v\u0087a\u00e8\u0017\u008d\u0011q\u0000\\\u00ce\u00b0\u0017\u00e2\u00bf\u008e\u0084\u0017\u0004\u00e4\u00a5\u0081\u00b8C\u00f7\u00db\u00fb\u0017\u0085\u008c\u0098\"\u00db@-\u00f6\u00a8\"\u0091\u0080\u0086\u0013\u00bc\u00b9\u00b2*Z6\u00abfm\u00d9\u00f7X\u000b,\u00e6\u009f!\u0088\u00ce\u0001\$\u0012\u0088\u00ab4h\u008a~\u00b1i3\u00e1\u0080\u00b0\u00e7Pt\u0018\u00d1)\u0001\$\u0019\u00df\u00a9\u00de(\u00d7v\u001ahF\u00c1.\u00b42\u00d1\u00c9\u0016\u0083\u001eftuS\u00bc\u009f\u009f\u001a\u00ac\u00c4\u00b0\u0085\u001a\u00c3\u00a3\u00deq\u0017\u00c8n\u00ee\u008dYb\u00e5\u008bn\u00db\u0005B\u0081\u00b1\u0007I"
                dataLength = data.length
                chunkLength = '\''.code
                offset = -1
                key = 21
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        /**
         * XORs each character with the pass key combined with one of seven masks chosen by index %
         * 7, so the mask pattern repeats every seven characters; the result is interned.
         */
        private fun decodeChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 104
                    2 -> 67
                    3 -> 15
                    4 -> 29
                    5 -> 13
                    else -> 26
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun decryptString(id: Int, seed: Int): String {
            // Maps the id to an array slot: the XOR cancels the shared high bits and the mask
            // keeps the low 16. For example, -1982 is 0xFFFFF842, which XORed with 0xFFFFF847
            // gives index 5.
            val index = (id xor 0xfffff847.toInt()) and 0xffff
            // Repeat calls return the cached string without decoding again.
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The low byte of the first character selects the table entry that, subtracted from
            // the two bytes of the seed, forms the starting keys.
            val tableValue = decodingTable[chars[0].code and 0xff]
            var evenKey = (seed and 0xff) - tableValue
            // Keeps the key in 0..255: a seed byte of 10 with a table value of 200 gives -190,
            // which becomes 66.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((seed and 0xffff) ushr 8) - tableValue
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys; after each character is decoded,
            // its key is rotated right by three bits within a byte and XORed with the decoded
            // character. For example, key 1 rotates to 32 before the XOR.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The decoded text is interned and stored in the cache so later calls with the same id
            // return it directly.
            val result = String(chars).intern()
            decodedStrings[index] = result
            return result
        }
    }
}
