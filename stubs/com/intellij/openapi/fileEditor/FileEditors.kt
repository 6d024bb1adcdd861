// Stand-in for the IntelliJ Platform API: documents of files and open editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.IdentityHashMap

class FileDocumentManager private constructor() {
    private val documents = IdentityHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? = synchronized(documents) {
        if (file !in documents && (file.isDirectory || !file.exists())) return null
        documents.getOrPut(file) {
            // Every existing file that is not a directory is read as UTF-8 text with CRLF turned
            // to LF; the platform gives null for binary or too-large files.
            Document(String(file.contentsToByteArray(), Charsets.UTF_8).replace("\r\n", "\n")).also { it.file = file }
        }
    }

    fun getFile(document: Document): VirtualFile? = document.file

    fun saveDocument(document: Document) {
        // Writes whenever called, even if unchanged, and with LF only; the platform saves only
        // unsaved changes and keeps the file's own line separators.
        document.file?.let { Files.writeString(it.toNioPath(), document.text) }
    }

    fun saveAllDocuments() = synchronized(documents) { documents.values.toList() }.forEach(::saveDocument)

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val offset: Int = -1)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor manager", FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(private val project: Project) {
    private val editors = mutableListOf<Editor>()

    @Volatile
    var selectedTextEditor: Editor? = null
        private set

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.map { it.virtualFile!! }.toTypedArray() }

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val file = descriptor.file
        val (editor, opened) = synchronized(editors) {
            editors.firstOrNull { it.virtualFile === file }?.let { it to false } ?: run {
                val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
                Editor(project, document, file).also { editors += it } to true
            }
        }
        if (descriptor.offset >= 0) editor.caretModel.moveToOffset(descriptor.offset)
        selectedTextEditor = editor
        if (opened) publisher().fileOpened(this, file)
        return editor
    }

    fun closeFile(file: VirtualFile) {
        val closed = synchronized(editors) {
            editors.removeIf { it.virtualFile === file }
                .also { if (selectedTextEditor?.virtualFile === file) selectedTextEditor = editors.lastOrNull() }
        }
        if (closed) publisher().fileClosed(this, file)
    }

    private fun publisher() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
