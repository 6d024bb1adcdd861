/*
 * Names client capabilities as testable values. Each ClientFeature pairs a display name with a
 * predicate over lsp4j ClientCapabilities, and contains lets a capability set be checked directly.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A feature of the client, read from the capabilities that the client sends.
 */
class ClientFeature(val name: String, private val isPresent: (ClientCapabilities) -> Boolean) {
    fun isPresentIn(capabilities: ClientCapabilities): Boolean = isPresent(capabilities)

    override fun toString(): String = name
}

fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isPresentIn(this)

object ClientFeatures {
    object TextDocument {
        /**
         * A feature counts as present whenever its capability object is set, whatever its fields
         * hold.
         */
        @JvmField
        val codeLens = ClientFeature("textDocument.codeLens") { it.textDocument?.codeLens != null }

        @JvmField
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }

        @JvmField
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }

    object Window {
        /**
         * Unlike the text-document features, this one needs the flag to be true; null and false
         * both mean absent.
         */
        @JvmField
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }
}
