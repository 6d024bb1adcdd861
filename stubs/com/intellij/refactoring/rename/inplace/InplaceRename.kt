// Stand-in for the IntelliJ Platform API: in-place rename, with the new name typed on standard input.
package com.intellij.refactoring.rename.inplace

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.readInputLine
import com.intellij.refactoring.rename.api.RenameTarget

/** Reads the new name (an empty line or end of input: escape) and puts it in every usage range, in one go. */
fun inplaceRename(project: Project, editor: Editor, target: RenameTarget) {
    val ranges = target.usageRanges(editor).sortedByDescending { it.startOffset }
    println("[rename] ${target.targetName}: ${ranges.size} usage(s), new name?")
    val newName = readInputLine()?.takeIf { it.isNotEmpty() } ?: return
    ranges.forEach { editor.document.replaceString(it.startOffset, it.endOffset, newName) }
}
