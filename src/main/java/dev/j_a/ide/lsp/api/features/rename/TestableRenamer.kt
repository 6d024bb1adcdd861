package dev.j_a.ide.lsp.api.features.rename

/**
 * A renamer that tests can run with a given name, without the dialogs.
 */
interface TestableRenamer {
    fun performRename(newName: String)
}
