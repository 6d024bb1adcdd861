/*
 * Tests editor features backed by the server: code lenses shown as block inlays, and rename by
 * prepareRename, linked editing ranges and workspace edits. renamers builds a data context from
 * the project, an editor with its caret moved to the given offset, and the file, then asks
 * LanguageServerRenamerFactory for renamers. rename takes the only renamer for a.txt and runs it
 * on the Swing event thread inside console, with the given text as standard input. In this
 * environment dialogs, hints and notifications print as "[input]", "[hint]" and "[notification …]"
 * lines, so tests check that output together with the resulting document text.
 */
package dev.ide.lsp

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayPresentation
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.refactoring.rename.Renamer
import dev.ide.lsp.features.codeLenses.CodeLensInlayHintsProvider
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class FeaturesTest {
    private fun Fixture.renamers(name: String, offset: Int = 0): Collection<Renamer> {
        val editor = open(name).apply { caretModel.moveToOffset(offset) }
        val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project)
            .add(CommonDataKeys.EDITOR, editor).add(CommonDataKeys.VIRTUAL_FILE, file(name)).build()
        return LanguageServerRenamerFactory().createRenamers(context)
    }

    /**
     * single() requires exactly one renamer for a.txt. invokeAndWait blocks until the rename has
     * finished, so the text can be checked right afterwards.
     */
    private fun Fixture.rename(input: String, offset: Int = 0, perform: Renamer.() -> Unit = Renamer::performRename): String =
        renamers("a.txt", offset).single().let { console(input) { SwingUtilities.invokeAndWait { it.perform() } }.second }

    private fun Fixture.text(name: String) = FileDocumentManager.getInstance().getDocument(file(name))!!.text

    @Test
    fun `code lenses with a command or resolved to one become block inlays above their lines`() =
        withServer(files = mapOf("a.txt" to "x\nlens: Run\ny\nlens?: Debug\nlens-: Never\n")) {
            val editor = open("a.txt")
            val psiFile = PsiManager.getInstance(project).findFile(file("a.txt"))!!
            val inlays = mutableListOf<String>()
            val sink = object : InlayHintsSink {
                override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) {
                    inlays += "${editor.document.getLineNumber(offset)} $showAbove $presentation"
                }
            }
            // A collector exists because the server handles .txt files and advertises code lenses.
            CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink)!!.collect(psiFile, editor, sink)
            assertEquals(listOf("1 true Run", "3 true Debug"), inlays)
        }

    @Test
    fun `a file that no server handles gets no lens collector and no renamer`() =
        withServer(files = mapOf("a.txt" to "foo\n", "b.md" to "lens: Run\n")) {
            val editor = open("b.md")
            val psiFile = PsiManager.getInstance(project).findFile(file("b.md"))!!
            val sink = object : InlayHintsSink {
                override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) = Unit
            }
            assertNull(CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink))
            assertTrue(renamers("b.md").isEmpty())
        }

    @Test
    fun `linked editing ranges are renamed in place`() = withServer("--linked", files = mapOf("a.txt" to "foo bar foo\n")) {
        assertTrue("[rename] foo: 2 usage(s)" in rename("baz\n"))
        assertEquals("baz bar baz\n", text("a.txt"))
    }

    @Test
    fun `prepareRename, the input dialog and the server's edit rename in every open file`() =
        withServer(files = mapOf("a.txt" to "foo bar\n", "b.txt" to "x foo\n")) {
            open("b.txt")
            // The server edits only documents it has received, and the text command answers null
            // until didOpen for b.txt arrives.
            while (command("text", DocumentUri.of(file("b.txt")).toString()) == null) delay(10)
            // Offset 1 lies inside "foo"; the range from prepareRename provides the default "foo"
            // in the input dialog.
            assertTrue("[input] Rename: Rename with the language server [foo]" in rename("baz\n", 1))
            assertEquals("baz bar\n" to "x baz\n", text("a.txt") to text("b.txt"))
        }

    @Test
    fun `a place where nothing can be renamed shows the error hint`() = withServer(files = mapOf("a.txt" to "foo + bar\n")) {
        // In "foo + bar", offset 4 is the "+". The server's word search covers 0 to 3 for "foo"
        // and 6 to 9 for "bar", so prepareRename answers null and no input dialog opens.
        val out = rename("baz\n", 4)
        assertTrue("[hint] Cannot perform refactoring." in out)
        assertFalse("[input]" in out)
    }

    @Test
    fun `an error answer of the server is notified with its code and message`() = withServer {
        // The server refuses the new name "error" with code 1234, and the document stays
        // unchanged.
        val out = rename("error\n")
        assertTrue("[notification ERROR] Rename Failed: The language server answered with error 1234: cannot rename to error" in out)
        assertEquals("foo bar\n", text("a.txt"))
    }

    @Test
    fun `a read-only file is notified and keeps its text`() = withServer {
        open("a.txt").document.setReadOnly(true)
        assertTrue("[notification ERROR] Cannot Rename: The rename would change a read-only file." in rename("baz\n"))
        assertEquals("foo bar\n", text("a.txt"))
    }

    @Test
    fun `performRename with a name renames without dialogs in unit-test mode`() = withServer {
        // A name passed to performRename skips the input dialog, so standard input is left empty.
        val out = rename("", perform = { (this as TestableRenamer).performRename("baz") })
        assertFalse("[input]" in out)
        assertEquals("baz bar\n", text("a.txt"))
    }
}
