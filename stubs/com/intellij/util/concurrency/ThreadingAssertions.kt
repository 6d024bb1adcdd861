// Stand-in for the IntelliJ Platform API: threading assertions.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    @JvmStatic
    fun assertReadAccess() {}

    @JvmStatic
    fun assertEventDispatchThread() {
        check(EventQueue.isDispatchThread()) { "Not on the event dispatch thread: ${Thread.currentThread()}" }
    }
}
