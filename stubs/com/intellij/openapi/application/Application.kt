// Stand-in for the IntelliJ Platform API: the application, the EDT dispatcher and read actions.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

class Application internal constructor() {
    val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
    val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

suspend fun <T> readAction(action: () -> T): T = action()
