/*
 * Lists the semantic token types and modifiers that LSP standardizes, taken from lsp4j's string
 * constants.
 */
package dev.j_a.ide.lsp.api.semanticTokens

import org.eclipse.lsp4j.SemanticTokenModifiers as Modifiers
import org.eclipse.lsp4j.SemanticTokenTypes as Types

/** The standard semantic token types of LSP. */
object SemanticTokenTypes {
    /**
     * Each call builds a new read-only list, in the fixed order written here.
     */
    @JvmStatic
    fun registeredNames(): List<String> = listOf(
        Types.Namespace, Types.Type, Types.Class, Types.Enum, Types.Interface, Types.Struct,
        Types.TypeParameter, Types.Parameter, Types.Variable, Types.Property, Types.EnumMember, Types.Event,
        Types.Function, Types.Method, Types.Macro, Types.Keyword, Types.Modifier, Types.Comment,
        Types.String, Types.Number, Types.Regexp, Types.Operator, Types.Decorator,
    )
}

/** The standard semantic token modifiers of LSP. */
object SemanticTokenModifiers {
    /**
     * Like the types list, each call builds a new read-only list in this fixed order.
     */
    @JvmStatic
    fun registeredNames(): List<String> = listOf(
        Modifiers.Declaration, Modifiers.Definition, Modifiers.Readonly, Modifiers.Static, Modifiers.Deprecated,
        Modifiers.Abstract, Modifiers.Async, Modifiers.Modification, Modifiers.Documentation, Modifiers.DefaultLibrary,
    )
}
