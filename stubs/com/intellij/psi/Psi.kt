// Stand-in for the IntelliJ Platform API: PSI files, one a file, without syntax trees.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.IdentityHashMap

interface PsiElement {
    val project: Project
}

class PsiFile(override val project: Project, val virtualFile: VirtualFile?) : PsiElement

class PsiManager(private val project: Project) {
    private val files = IdentityHashMap<VirtualFile, PsiFile>()

    fun findFile(file: VirtualFile): PsiFile? {
        if (file.isDirectory || !file.exists()) return null
        return synchronized(files) { files.getOrPut(file) { PsiFile(project, file) } }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiDocumentManager private constructor(private val project: Project) {
    /**
     * Does nothing in this stub, while the platform commits pending document changes to their PSI.
     */
    fun commitAllDocuments() {}

    fun getPsiFile(document: Document): PsiFile? =
        FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = PsiDocumentManager(project)
    }
}
