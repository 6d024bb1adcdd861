// Stand-in for the IntelliJ Platform API: logging to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

    fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    fun info(message: String) = log("INFO", message, null)

    @JvmOverloads
    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    /**
     * Only printed here; the platform also reports an error to the IDE and, in tests, throws.
     */
    @JvmOverloads
    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(name: String): Logger = Logger(name)

        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
    }
}
