// Stand-in for the IntelliJ Platform API: Disposer tree and TextRange.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        // Accepted even when the parent is already disposed, so that child is then never disposed
        // through it; the platform refuses such a registration.
        synchronized(this) { children.getOrPut(parent) { mutableListOf() } += child }
    }

    @JvmStatic
    fun dispose(d: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(d)) return
            children.remove(d).orEmpty()
        }
        kids.asReversed().forEach(::dispose)
        d.dispose()
    }
}

class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset == endOffset

    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun substring(text: String): String = text.substring(startOffset, endOffset)

    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.length == length
    override fun hashCode() = 31 * startOffset + endOffset
    override fun toString() = "($startOffset,$endOffset)"
}
