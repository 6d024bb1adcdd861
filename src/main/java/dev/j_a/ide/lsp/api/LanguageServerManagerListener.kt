package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Hears the lifecycle of the project's language servers.
 */
interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    /** [code] is the exit code of the server's process, -1 where it did not end. */
    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, code: Int, cause: Throwable) {}

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        @JvmField
        val TOPIC: Topic<LanguageServerManagerListener> =
            Topic.create("language server lifecycle", LanguageServerManagerListener::class.java)
    }
}
