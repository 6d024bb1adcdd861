package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature that a server offers in its initialize result, or by dynamic registration of [method].
 */
class ServerFeature(
    val method: String,
    private val inCapabilities: (ServerCapabilities) -> Boolean,
    private val inRegisterOptions: (JsonObject?) -> Boolean = { true },
) {
    fun isPresentIn(capabilities: ServerCapabilities): Boolean = inCapabilities(capabilities)

    fun isPresentIn(registerOptions: JsonObject?): Boolean = inRegisterOptions(registerOptions)

    override fun toString(): String = method
}

object ServerFeatures {
    object TextDocument {
        @JvmField
        val codeLens = ServerFeature("textDocument/codeLens", { it.codeLensProvider != null })

        @JvmField
        val rename = ServerFeature("textDocument/rename", { it.renameProvider.isOffered() })

        @JvmField
        val prepareRename = ServerFeature(
            "textDocument/rename",
            { it.renameProvider?.right?.prepareProvider == true },
            { options -> options?.get("prepareProvider")?.asBoolean == true },
        )

        @JvmField
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange", { it.linkedEditingRangeProvider.isOffered() })
    }

    private fun Either<Boolean, *>?.isOffered(): Boolean = this != null && (isRight || left == true)
}

/**
 * The server's dynamic registrations.
 */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** True when a registration of [feature] holds, and its document selector, if any, matches [file] of [languageId]. */
    fun isRegistered(feature: ServerFeature, file: VirtualFile, languageId: String): Boolean
}
