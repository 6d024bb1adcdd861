// Stand-in for the IntelliJ Platform API: reporting to the current progress.
package com.intellij.platform.util.progress

import com.intellij.platform.ide.progress.BackgroundProgress
import kotlinx.coroutines.currentCoroutineContext

interface RawProgressReporter {
    fun text(text: String?)
    fun details(details: String?)
    fun fraction(fraction: Double?)
}

suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T {
    val progress = currentCoroutineContext()[BackgroundProgress]
    // Unlike the platform, which prints nothing, this stub echoes every reported value to standard
    // output.
    fun print(what: String, value: Any?) = println("[progress] ${progress?.title.orEmpty()}: $what $value")
    return action(
        object : RawProgressReporter {
            override fun text(text: String?) {
                progress?.text = text
                print("text", text)
            }

            override fun details(details: String?) {
                progress?.details = details
                print("details", details)
            }

            override fun fraction(fraction: Double?) {
                progress?.fraction = fraction
                print("fraction", fraction)
            }
        },
    )
}
