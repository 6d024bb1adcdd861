// Stand-in for the IntelliJ Platform API: editor hints that print a line.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager private constructor() {
        fun showErrorHint(editor: Editor, text: String) {
        println("[hint] $text")
    }

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}
