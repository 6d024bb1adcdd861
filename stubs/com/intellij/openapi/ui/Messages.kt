// Stand-in for the IntelliJ Platform API: dialogs that print and read their answer from standard input.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import javax.swing.Icon
import javax.swing.ImageIcon

interface InputValidator {
    fun checkInput(inputString: String?): Boolean
    fun canClose(inputString: String?): Boolean
}

/** One line of standard input, read byte by byte so nothing past it is taken; null at the end. */
internal fun readInputLine(): String? = synchronized(System.`in`) {
    val bytes = ByteArrayOutputStream()
    var b = System.`in`.read()
    if (b == -1) return null
    while (b != -1 && b != '\n'.code) {
        bytes.write(b)
        b = System.`in`.read()
    }
    bytes.toString(Charsets.UTF_8).removeSuffix("\r")
}

object Messages {
    private val icons = listOf("error", "warning", "information").map { ImageIcon().apply { description = it } }

    @JvmStatic
    fun getErrorIcon(): Icon = icons[0]

    @JvmStatic
    fun getWarningIcon(): Icon = icons[1]

    @JvmStatic
    fun getInformationIcon(): Icon = icons[2]

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
        println("[dialog] $title: $message")
    }

    /** A number picks that option, as does an option's text; an empty line the default; end of input -1. */
    @JvmStatic
    fun showDialog(
        project: Project?,
        message: String,
        title: String,
        options: Array<String>,
        defaultOptionIndex: Int,
        icon: Icon?,
    ): Int {
        println("[dialog] $title: $message ${options.withIndex().map { (i, o) -> "$i=$o" }}")
        val line = readInputLine() ?: return -1
        if (line.isEmpty()) return defaultOptionIndex
        return line.toIntOrNull()?.takeIf { it in options.indices } ?: options.indexOf(line)
    }

    /** An empty line takes [initialValue]; end of input cancels (null); a rejected answer is asked again. */
    @JvmStatic
    fun showInputDialog(
        project: Project?,
        message: String,
        title: String,
        icon: Icon?,
        initialValue: String?,
        validator: InputValidator?,
    ): String? {
        println("[input] $title: $message [${initialValue.orEmpty()}]")
        while (true) {
            val answer = (readInputLine() ?: return null).ifEmpty { initialValue }
            if (validator == null || validator.checkInput(answer) && validator.canClose(answer)) return answer
            println("[input] not accepted: $answer")
        }
    }
}
