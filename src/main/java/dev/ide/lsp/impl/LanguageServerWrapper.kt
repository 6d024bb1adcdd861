package dev.ide.lsp.impl

import com.google.gson.JsonArray
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A server process and the lsp4j connection over its standard input and output.
 */
internal class LanguageServerWrapper<S : LanguageServer>(
    descriptor: LanguageServerDescriptor<S>,
    val process: Process,
    client: LanguageClientImpl,
    val coroutineScope: CoroutineScope,
) {
    private val launcher = LSPLauncher.Builder<S>()
        .setLocalService(LanguageClientBridge(client, coroutineScope))
        .setRemoteInterface(descriptor.serverInterface)
        .setInput(process.inputStream)
        .setOutput(process.outputStream)
        .create()

    val languageServer: S = launcher.remoteProxy

    /** The requests waiting for partial results, by their partial-result token. */
    val progressTasks: MutableMap<Either<String, Int>, PartialResultTask<*>> = ConcurrentHashMap()

    init {
        launcher.startListening()
        Thread({ process.errorStream.bufferedReader().forEachLine { descriptor.serverSupport.logger.debug(it) } }, "${descriptor.name} stderr")
            .apply { isDaemon = true }
            .start()
    }

    /** Initializes the server; fails when the process ends first. */
    suspend fun initialize(params: InitializeParams): InitializeResult = coroutineScope {
        val exit = async {
            process.onExit().await()
            throw IllegalStateException("The server ended with exit code ${process.exitValue()}")
        }
        try {
            languageServer.initialize(params).await()
        } finally {
            exit.cancel()
        }
    }

    /** Waits for the process to end, ends it where it does not, and ends the connection. */
    fun stop() {
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
        }
        coroutineScope.cancel()
    }
}

/**
 * A request that receives its results through `$/progress`: each batch goes to [channel] in order.
 */
internal class PartialResultTask<T>(
    val coroutineScope: CoroutineScope,
    private val channel: SendChannel<T>,
    private val elementType: Class<T>,
) {
    /** The values have ended. */
    fun close() {
        channel.close()
    }

    /** A batch of values. */
    suspend fun send(values: JsonArray) {
        for (value in values) {
            channel.send(gson.fromJson(value, elementType))
        }
    }

    private companion object {
        val gson = MessageJsonHandler(emptyMap()).gson
    }
}
