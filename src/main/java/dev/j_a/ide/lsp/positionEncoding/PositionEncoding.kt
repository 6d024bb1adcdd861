package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * The unit in which LSP positions count the characters of a line.
 */
enum class PositionEncoding(val lspName: String) {
    UTF8("utf-8"),
    UTF16("utf-16"),
    UTF32("utf-32"),
    ;

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var index = document.getLineStartOffset(line)
        var character = 0
        while (index < offset) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** A character past the line's end clamps to the line's end, a line past the document's end gives its end. */
    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val lineEnd = document.getLineEndOffset(position.line)
        var offset = document.getLineStartOffset(position.line)
        var character = 0
        while (offset < lineEnd && character < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            character += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    private fun units(codePoint: Int): Int = when (this) {
        UTF8 -> when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    companion object {
        /** The encoding named [name] in the server's capabilities; UTF-16 when it names none we know. */
        fun fromLsp(name: String?): PositionEncoding = entries.firstOrNull { it.lspName == name } ?: UTF16
    }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range): TextRange =
    TextRange(encoding.positionToOffset(document, range.start), encoding.positionToOffset(document, range.end))
