/*
 * Keeps the dynamic registrations that a server sends, keyed by registration id, and answers
 * whether any of them enables a feature for a given file. register and unregister only add or drop
 * map entries. isRegistered scans every stored registration and requires a matching method, a pass
 * from the feature's own test of the register options, and a pass from the options' document
 * selector. The map is concurrent, so registrations can change while a check runs.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap

/**
 * The dynamic registrations of one server, by registration id.
 */
class ServerCapabilitiesStoreImpl : ServerCapabilitiesStore {
    /**
     * Keyed by id, so a second registration with the same id replaces the first, and unregistering
     * an unknown id does nothing.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun isRegistered(feature: ServerFeature, file: VirtualFile, languageId: String): Boolean =
        registrations.values.any { registration ->
            val options = registration.registerOptions as? JsonObject
            registration.method == feature.method &&
                feature.isPresentIn(options) &&
                matchesDocumentSelector(options, file, languageId)
        }

    /** No selector matches every file; otherwise one of its filters must match language, scheme and pattern. */
    private fun matchesDocumentSelector(options: JsonObject?, file: VirtualFile, languageId: String): Boolean {
        // A missing selector, or one that is not an array, matches every file.
        val selector = options?.get("documentSelector")?.takeIf { it.isJsonArray } ?: return true
        return selector.asJsonArray.any { element ->
            val filter = element as? JsonObject ?: return@any false
            // Each absent filter field matches anything. A scheme only matches "file", and a
            // pattern is a glob tested against the file's full NIO path.
            val language = filter.get("language")?.asString
            val scheme = filter.get("scheme")?.asString
            val pattern = filter.get("pattern")?.asString
            (language == null || language == languageId) &&
                (scheme == null || scheme == "file") &&
                (pattern == null || FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(file.toNioPath()))
        }
    }
}
