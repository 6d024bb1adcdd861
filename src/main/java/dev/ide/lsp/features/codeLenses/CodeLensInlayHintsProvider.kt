/*
 * Plugs code lens display into the inlay hints system as a provider with no settings. It hands out
 * a CodeLensHintsCollector only for files that at least one configured language server can serve
 * code lenses for. It has no options: the settings object is NoSettings, there is no preview text,
 * it is hidden from the settings list, and its configurable returns a blank panel.
 */
package dev.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import javax.swing.JComponent
import javax.swing.JPanel

@Suppress("UnstableApiUsage")
object CodeLensInlayHintsProvider : InlayHintsProvider<NoSettings> {

    override fun createSettings(): NoSettings = NoSettings()

    override val name: String = ""

    override val key: SettingsKey<NoSettings> = SettingsKey(UniquePluginId.create(""))

    override val previewText: String? = null

    override val isVisibleInSettings: Boolean = false

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable = object : ImmediateConfigurable {
        // The change listener is ignored, since there are no options that could change.
        override fun createComponent(listener: ChangeListener): JComponent = JPanel()
    }

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink
    ): InlayHintsCollector? {
        // A file with no virtual file cannot be checked against servers, so it gets no collector.
        val virtualFile = file.virtualFile ?: return null
        // This is the same support check the collector repeats for each server. Returning null
        // when no server qualifies skips collection for this editor entirely.
        return editor.takeIf {
            LanguageServerManager.getInstance(file.project)
                .serverConfigurations()
                .any {
                    it.isSupported(virtualFile, ServerFeatures.TextDocument.codeLens, ClientFeatures.TextDocument.codeLens)
                }
        }?.let {
            CodeLensHintsCollector(editor)
        }

    }
}
