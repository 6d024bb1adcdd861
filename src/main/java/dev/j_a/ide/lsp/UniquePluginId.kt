package dev.j_a.ide.lsp

/**
 * Ids that are unique to this library, for settings keys and the like.
 */
object UniquePluginId {
    private const val PREFIX = "dev.j_a.ide.lsp"

    @JvmStatic
    fun create(name: String): String = "$PREFIX.$name"
}
