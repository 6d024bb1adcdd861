package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project

/**
 * The project's service that knows the language servers of the project.
 */
interface LanguageServerManager {
    /** The configurations of the running servers. */
    fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    fun findServerConfigurations(filter: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        serverConfigurations().filter(filter)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
