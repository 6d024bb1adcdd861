package dev.j_a.ide.lsp4j

/** Names the logger of failures that must not escape a call into lsp4j. */
object RunSafely
