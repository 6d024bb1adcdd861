// Stand-in for the IntelliJ Platform API: document change events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
)

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
}
