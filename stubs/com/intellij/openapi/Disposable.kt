// Stand-in for the IntelliJ Platform API: something that can be disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
