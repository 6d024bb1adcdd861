// Stand-in for the IntelliJ Platform API: application-wide extension points.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    /**
     * Any name gets a point on first use, so an undeclared point gives an empty list here instead
     * of the platform's error.
     */
    @Suppress("UNCHECKED_CAST")
    val point: ExtensionPoint<T>
        get() = points.computeIfAbsent(name) { ExtensionPoint<T>() } as ExtensionPoint<T>

    val extensionList: List<T> get() = point.extensions.toList()

    companion object {
        private val points = ConcurrentHashMap<String, ExtensionPoint<*>>()

        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}

class ExtensionPoint<T : Any> internal constructor() {
    internal val extensions = CopyOnWriteArrayList<T>()

    fun registerExtension(extension: T, parentDisposable: Disposable) {
        extensions += extension
        Disposer.register(parentDisposable) { extensions.remove(extension) }
    }
}
