// Stand-in for the IntelliJ Platform API: inlay hint providers, collectors and sinks.
package com.intellij.codeInsight.hints

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    fun createSettings(): T
    val name: String
    val key: SettingsKey<T>
    val previewText: String?
    val isVisibleInSettings: Boolean get() = true
    fun createConfigurable(settings: T): ImmediateConfigurable
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

interface InlayHintsCollector {
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory(editor)
}

class PresentationFactory(editor: Editor) {
    /**
     * The editor is ignored and the result only wraps the string, which toString returns; the
     * platform's smallText builds a painted text presentation instead.
     */
    fun smallText(text: String): InlayPresentation = TextPresentation(text)
}

interface InlayPresentation

private class TextPresentation(private val text: String) : InlayPresentation {
    override fun toString() = text
}

interface InlayHintsSink {
    fun addBlockElement(
        offset: Int,
        relatesToPrecedingText: Boolean,
        showAbove: Boolean,
        priority: Int,
        presentation: InlayPresentation,
    )
}

class NoSettings

data class SettingsKey<T>(val id: String)

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}

interface ChangeListener {
    fun settingsChanged()
}
