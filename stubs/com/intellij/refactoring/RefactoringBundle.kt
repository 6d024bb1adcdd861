// Stand-in for the IntelliJ Platform API: the refactoring messages asked of it.
package com.intellij.refactoring

import java.text.MessageFormat

object RefactoringBundle {
    private val messages = mapOf(
        "rename.title" to "Rename",
        "rename.command.name" to "Rename",
    )

    @JvmStatic
    fun message(key: String, vararg params: Any): String = MessageFormat.format(messages.getValue(key), *params)

    @JvmStatic
    fun getCannotRefactorMessage(message: String?): String =
        "Cannot perform refactoring." + message?.let { "\n$it" }.orEmpty()
}
