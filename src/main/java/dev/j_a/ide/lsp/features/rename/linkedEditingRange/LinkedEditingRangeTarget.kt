package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.refactoring.rename.api.RenameTarget
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.LinkedEditingRanges

/**
 * The target of an in-place rename of the linked editing [ranges] that the server [configurationId] gave
 * for [offset] in the document [uri]; [oldText] is the text of the first range.
 */
internal class LinkedEditingRangeTarget(
    private val oldText: String,
    private val uri: DocumentUri,
    private val offset: Int,
    private val configurationId: String,
    private val ranges: LinkedEditingRanges,
) : RenameTarget {
    override val targetName: String get() = oldText

    override fun usageRanges(editor: Editor): List<TextRange> {
        val project = editor.project ?: return emptyList()
        val encoding = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.id == configurationId }
            .firstOrNull()?.positionEncoding ?: PositionEncoding.UTF16
        return ranges.ranges.map { rangeToTextRange(encoding, editor.document, it) }
    }

    override fun toString(): String = "$oldText at $offset in $uri"
}
