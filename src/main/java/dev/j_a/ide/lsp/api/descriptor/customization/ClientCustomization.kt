package dev.j_a.ide.lsp.api.descriptor.customization

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.ConfigurationItem

/** The parts of the client that a descriptor may customize. */
open class ClientCustomization {
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()

    open val languageSyntaxSupport: LanguageSyntaxSupport = LanguageSyntaxSupport()
}

/** The syntax of the server's language, where the client needs it. */
open class LanguageSyntaxSupport {
    /**
     * The identifier at or just before [offset], where [pattern] (default: Java identifier characters) tells
     * which characters belong to it; null where there is none.
     */
    open fun findIdentifierRange(document: Document, offset: Int, pattern: Regex?): TextRange? {
        val text = document.charsSequence
        val isPart: (Char) -> Boolean =
            if (pattern == null) Character::isJavaIdentifierPart else { c -> pattern.matches(c.toString()) }
        var start = offset.coerceIn(0, text.length)
        var end = start
        while (start > 0 && isPart(text[start - 1])) start--
        while (end < text.length && isPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}

/** The workspace folders that the server is told of. */
open class WorkspaceFoldersSupport {
    /** Default: the project's folder. */
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) })
}

/** Answers `workspace/configuration` from [settings]. */
open class ClientConfigurationSupport(private val settings: JsonObject = JsonObject()) {
    /** The value at the item's dotted section of [settings] (all of them without a section), JSON null where there is none. */
    open fun getConfigurationValue(item: ConfigurationItem): Any {
        var value: JsonElement = settings
        for (key in item.section?.split('.').orEmpty()) {
            value = (value as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
        }
        return value
    }
}
