// Stand-in for the IntelliJ Platform API: write commands.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: suspend () -> T): T =
    withContext(Dispatchers.EDT) { action() }
