// Stand-in for the IntelliJ Platform API: what an in-place rename renames.
package com.intellij.refactoring.rename.api

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

interface RenameTarget {
    val targetName: String

    /** The ranges in [editor]'s document that the in-place rename replaces together. */
    fun usageRanges(editor: Editor): List<TextRange>
}
