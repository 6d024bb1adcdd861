/*
 * Looks up messages by key and fills their {0}-style placeholders through MessageFormat. The
 * bundle is loaded on first use.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The library's messages, from `messages/LanguageServerBundle.properties`.
 */
object LanguageServerMessageBundle {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.LanguageServerBundle") }

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
