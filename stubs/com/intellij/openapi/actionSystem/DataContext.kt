// Stand-in for the IntelliJ Platform API: data contexts of actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?
}

/**
 * Any code can construct a key in this stub, unlike the IntelliJ Platform, where DataKey.create
 * keeps one key per name.
 */
class DataKey<T>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object CommonDataKeys {
    @JvmField
    val PROJECT = DataKey<Project>("project")

    @JvmField
    val EDITOR = DataKey<Editor>("editor")

    @JvmField
    val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}

class SimpleDataContext private constructor(private val data: Map<String, Any?>) : DataContext {
    override fun getData(dataId: String): Any? = data[dataId]

    class Builder internal constructor() {
        private val data = HashMap<String, Any?>()

        fun <T> add(key: DataKey<T>, value: T?): Builder = apply { data[key.name] = value }

        fun build(): DataContext = SimpleDataContext(data.toMap())
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
