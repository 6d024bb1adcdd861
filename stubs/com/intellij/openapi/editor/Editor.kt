// Stand-in for the IntelliJ Platform API: documents and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class Document(text: String) {
    @Volatile
    private var content = text

    /** The offsets at which the lines of [content] start, kept with it. */
    @Volatile
    private var starts = lineStarts(text)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private var readOnly = false
    internal var file: VirtualFile? = null

    val charsSequence: CharSequence get() = content
    val text: String get() = content
    val textLength: Int get() = content.length
    val lineCount: Int get() = starts.size
    val isWritable: Boolean get() = !readOnly && file?.isWritable != false

    var modificationStamp = 0L
        private set

    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    fun getLineStartOffset(line: Int): Int = starts[line]
    fun getLineEndOffset(line: Int): Int = starts.getOrNull(line + 1)?.minus(1) ?: content.length
    fun getLineNumber(offset: Int): Int = starts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    fun deleteString(start: Int, end: Int) = replaceString(start, end, "")
    fun setText(s: CharSequence) = replaceString(0, content.length, s)

    /**
     * Unlike the platform, no write action or command is needed; only a read-only flag or a
     * non-writable file stops the change, before any listener runs.
     */
    fun replaceString(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, "Document of ${file?.path} is read-only")
        val event = DocumentEvent(this, start, content.substring(start, end), s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        synchronized(this) {
            content = content.substring(0, start) + s + content.substring(end)
            starts = lineStarts(content)
            modificationStamp++
        }
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners.remove(listener)
    }

    private fun lineStarts(text: String): IntArray =
        (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray()
}

class CaretModel internal constructor(private val document: Document) {
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset.coerceIn(0, document.textLength)
    }
}

class Editor(val project: Project?, val document: Document, val virtualFile: VirtualFile?) {
    val caretModel = CaretModel(document)
}
