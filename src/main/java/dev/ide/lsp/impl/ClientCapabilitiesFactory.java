package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class ClientCapabilitiesFactory {
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Unpacks the encoded strings: two sections of length-prefixed chunks, each chunk xor-masked.
    static {
        String[] strings = new String[58];
        int count = 0;
        String packed = "n\u0007\u00b2VM\u008f\u0002\u0000\u009e\u0002j\u000e\u0009\u00ea'\u00ed[\u00e2P>\u009ew\u0002LH\rH\u0001q\u00f3\u00df\u0087\u00ce\u00e1-\u00fe\u0083\u008d\u00d5\u0005?\u008e\u00d17T\u0009\u00dd-\u00b4\u000e\u00fcQM\u0016b\u0002Wp\u0009o\u0095\u00e2\u00196\u00b3\u0014JI\u0001\u008c\u0001\u00fc\u0006;-,&(N\u0003}\u00b8\u00a4\u0002\u00e7z\n\u0094\u008a\"\u0018\u00ba\u00a9\u0008\u00ed;\u009d";
        int packedLength = "n\u0007\u00b2VM\u008f\u0002\u0000\u009e\u0002j\u000e\u0009\u00ea'\u00ed[\u00e2P>\u009ew\u0002LH\rH\u0001q\u00f3\u00df\u0087\u00ce\u00e1-\u00fe\u0083\u008d\u00d5\u0005?\u008e\u00d17T\u0009\u00dd-\u00b4\u000e\u00fcQM\u0016b\u0002Wp\u0009o\u0095\u00e2\u00196\u00b3\u0014JI\u0001\u008c\u0001\u00fc\u0006;-,&(N\u0003}\u00b8\u00a4\u0002\u00e7z\n\u0094\u008a\"\u0018\u00ba\u00a9\u0008\u00ed;\u009d".length();
        char chunkLength = '\u0006';
        int beginIndex = -1;
        int key = 11;
        boolean secondSection = false;
        while (true) {
            String chunk = packed.substring(++beginIndex, beginIndex + chunkLength);
            char[] chars = chunk.toCharArray();
            int counter = 0;
            do {
                int mask;
                switch (counter % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                chars[counter] = (char) (chars[counter] ^ (key ^ mask));
                counter++;
            } while (counter < chars.length);

            strings[count++] = new String(chars).intern();
            if ((beginIndex += chunkLength) < packedLength) {
                chunkLength = packed.charAt(beginIndex);
                continue;
            }
            if (!secondSection) {
                packed = "dl\u000f\u00a9\u00d1\u00dd\u0090\u00c8\u0010\u009d\u0014\u00d8(\u00ba\u00bd\u0002\u00a0\u00bbk\u00fbNE\u000c\u007f\u00f7\u0007(\u0091V\u00df\u0007\u00d4h\u0001L\u0003\"\u0088\u00f1\u0010\u0011\u00cfIS\u0088\u00d2DMs\u00c1\u00ff\u00ed{\u0013\u00af\u000c\u0007\u009a%\u00f7H`\u0000\u00b3\u0010\u00c2\u00b5^r\u00ccr\u00c4NiE\u001eU\u00bep\u0015\u00ed\u0016\u0019Rz\u00b8\u009f\u00cf\u00e7\u00c02\u00cc\u0019\u0014\u0086nn\u00e6X\u00ce\u00ccTZZ\r\u0000\u007f\u00b2\u00c5|\u00de/\u00c0'\u00c7\u0010\u0018\u0009\u0006Fj\u0091\u00bf\u00e2/\u0002\u00b2T\u0006b\u00b8\u0017H7\u00a0\u0008\u0082\u00d81\u00b1\u00db\u0093\u00c2\u00cc\u0006@\u0099\u0084\u00e6a\u00e7\u0002U\u00e0\u0001I\u0002 z\u0004;\u00f0\u00f6\u0080\u0006p5\u00e0\u00ad22\u0003<T\u0095\u000e\u007f\u00bc\\v\u0098k\u00b3\u00d8\u008d\u00fb9E\u008c[\u0006NFE\u001d[\u009c\u0007d\u00f9\u0089\u0092U%\u00d0\u0002\u00f8\u00ae\u000f\u0018th$\u00ac<\u00c0\u0090\u00e3v\u00fb\u008e4k8\u00035*\u0009\u00051\u0097\u00aa'\u00af\u0002\u0016j\u0008n(\u00ca\u00bf\u001e\u001f\u0099\u00ae\u00081\u0006\u00a5\u00e4\u0084t:\u00fd\u0001\u0099\u0002\u00b8-\u0006?\u0007\u0084J6\u00e0\u000e\u00e3\u00d8\u00ce1\u00f3@\u00c6\u0013\r\u00b0\u00d8Z\u000fT\u00060Y\u00b3\u0085\u008b\u009d\u00054u\u0095\u00f0,\u0006oSnN\u00fc*\n\u00a1\u00b1D\u00b6\u0009)g\u008a\u0014\u0087\r\u0001i\u009a\u00d8Y$\u00b0\u00a6\u0083kV\u0090a\u0008\u0094\u0015\u00f9\u0008\u009e\u00b9\u0086 \u0004\n=\u001bB";
                packedLength = "dl\u000f\u00a9\u00d1\u00dd\u0090\u00c8\u0010\u009d\u0014\u00d8(\u00ba\u00bd\u0002\u00a0\u00bbk\u00fbNE\u000c\u007f\u00f7\u0007(\u0091V\u00df\u0007\u00d4h\u0001L\u0003\"\u0088\u00f1\u0010\u0011\u00cfIS\u0088\u00d2DMs\u00c1\u00ff\u00ed{\u0013\u00af\u000c\u0007\u009a%\u00f7H`\u0000\u00b3\u0010\u00c2\u00b5^r\u00ccr\u00c4NiE\u001eU\u00bep\u0015\u00ed\u0016\u0019Rz\u00b8\u009f\u00cf\u00e7\u00c02\u00cc\u0019\u0014\u0086nn\u00e6X\u00ce\u00ccTZZ\r\u0000\u007f\u00b2\u00c5|\u00de/\u00c0'\u00c7\u0010\u0018\u0009\u0006Fj\u0091\u00bf\u00e2/\u0002\u00b2T\u0006b\u00b8\u0017H7\u00a0\u0008\u0082\u00d81\u00b1\u00db\u0093\u00c2\u00cc\u0006@\u0099\u0084\u00e6a\u00e7\u0002U\u00e0\u0001I\u0002 z\u0004;\u00f0\u00f6\u0080\u0006p5\u00e0\u00ad22\u0003<T\u0095\u000e\u007f\u00bc\\v\u0098k\u00b3\u00d8\u008d\u00fb9E\u008c[\u0006NFE\u001d[\u009c\u0007d\u00f9\u0089\u0092U%\u00d0\u0002\u00f8\u00ae\u000f\u0018th$\u00ac<\u00c0\u0090\u00e3v\u00fb\u008e4k8\u00035*\u0009\u00051\u0097\u00aa'\u00af\u0002\u0016j\u0008n(\u00ca\u00bf\u001e\u001f\u0099\u00ae\u00081\u0006\u00a5\u00e4\u0084t:\u00fd\u0001\u0099\u0002\u00b8-\u0006?\u0007\u0084J6\u00e0\u000e\u00e3\u00d8\u00ce1\u00f3@\u00c6\u0013\r\u00b0\u00d8Z\u000fT\u00060Y\u00b3\u0085\u008b\u009d\u00054u\u0095\u00f0,\u0006oSnN\u00fc*\n\u00a1\u00b1D\u00b6\u0009)g\u008a\u0014\u0087\r\u0001i\u009a\u00d8Y$\u00b0\u00a6\u0083kV\u0090a\u0008\u0094\u0015\u00f9\u0008\u009e\u00b9\u0086 \u0004\n=\u001bB".length();
                chunkLength = '\b';
                beginIndex = -1;
                key = 10;
                secondSection = true;
                continue;
            }
            break;
        }
        encodedStrings = strings;
        decodedStrings = new String[58];
    }

    public static ClientCapabilities createClientCapabilities() {
        ClientCapabilities clientCapabilities = new ClientCapabilities(createWorkspaceCapabilities(), createTextDocumentCapabilities(), createWindowCapabilities(),
                null);
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(
                CollectionsKt.listOf(new String[]{decodeString(-15135, 6895), decodeString(-15124, 12276), decodeString(-15143, -32228)}));
        general.setRegularExpressions(
                new RegularExpressionsCapabilities(
                        decodeString(-15160, -31843),
                        decodeString(-15132, -4098)
                )
        );
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));

        MarkdownCapabilities markdownCapabilities = new MarkdownCapabilities(decodeString(-15118, -8789), decodeString(-15167, 21134));
        markdownCapabilities.setAllowedTags(CollectionsKt.listOf(new String[]{
                decodeString(-15153, -10049),
                decodeString(-15155, -645),
                decodeString(-15158, 1900),
                decodeString(-15128, 363),
                decodeString(-15148, 22580),
                decodeString(-15156, 13108),
                decodeString(-15133, -23631),
                decodeString(-15144, -29255),
                decodeString(-15149, -4425),
                decodeString(-15123, 17492),
                decodeString(-15113, 20211),
                decodeString(-15162, -22372),
                decodeString(-15130, 11594),
                decodeString(-15165, -5853),
                decodeString(-15163, -28274),
                "",
                decodeString(-15125, -9954),
                decodeString(-15140, -10943),
                decodeString(-15106, -6097),
                decodeString(-15119, 10846),
                "",
                decodeString(-15161, -25191),
                decodeString(-15159, -3754),
                decodeString(-15121, -7545),
                decodeString(-15129, -14234)
        }));

        general.setMarkdown(markdownCapabilities);
        clientCapabilities.setGeneral(general);
        return clientCapabilities;
    }

    private static WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();

        workspace.setApplyEdit(true);
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);

        workspace.setConfiguration(true);
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        workspace.setFileOperations(fileOperations);
        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        workspace.setInlayHint(inlayHint);
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(SupportedValueSets.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(
                decodeString(-15134, -4275))));
        workspace.setSymbol(symbol);
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(new String[]{
                decodeString(-15141, -6322),
                decodeString(-15116, 2580),
                decodeString(-15114, -21530)
        }));
        workspaceEdit.setFailureHandling(decodeString(-15117, -1318));
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        workspace.setWorkspaceFolders(true);

        return workspace;
    }

    private static TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();

        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(
                decodeString(-15131, -22528))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf(new String[]{
                "",
                decodeString(-15126, -6972),
                decodeString(-15105, 11039),
                decodeString(-15150, 11473),
                decodeString(-15122, -28005),
                decodeString(-15146, -3105),
                decodeString(-15139, 2748),
                decodeString(-15137, 22147),
                decodeString(-15166, 19543)
        }));
        codeActionLiteralSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
        textDocument.setCodeAction(codeAction);
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(
                new String[]{decodeString(-15164, 7800), decodeString(-15152, 23658)})));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(SupportedValueSets.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(
                CollectionsKt.listOf(new String[]{
                        decodeString(-15127, -19492), decodeString(-15154, 16837)
                })
        );
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(
                decodeString(-15120, -25445))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(
                CollectionsKt.listOf(
                        CompletionItemTag.Deprecated
                )));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);
        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);
        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(SupportedValueSets.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(SupportedValueSets.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(CollectionsKt.listOf(new String[]{
                decodeString(-15147, 5855), decodeString(-15136, -4328), decodeString(-15157, 28048)
        }));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        textDocument.setFoldingRange(foldingRange);
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(false);
        textDocument.setOnTypeFormatting(onTypeFormatting);
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        hover.setContentFormat(CollectionsKt.listOf(new String[]{
                decodeString(-15145, 30228), decodeString(-15168, -26859)
        }));
        textDocument.setHover(hover);
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(
                new String[]{decodeString(-15151, 8932), decodeString(-15138, -3582), decodeString(-15115, -1587)})));
        textDocument.setInlayHint(inlayHint);
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(new String[]{
                decodeString(-15168, -26859), decodeString(-15145, 30228)
        }));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);
        DiagnosticCapabilities diagnostic = new DiagnosticCapabilities();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        textDocument.setDiagnostic(diagnostic);
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(SupportedValueSets.diagnosticTags)));
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        LinkedEditingRangeCapabilities linkedEditingRange2 = new LinkedEditingRangeCapabilities();
        linkedEditingRange2.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange2);
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decodeString(-15142, -26433)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    private static WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();
        window.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);
        return window;
    }

    // Decodes the string with the given id once and caches the result.
    private static String decodeString(int id, int key) {
        int slot = (id ^ 0xffffc4c7) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] plain = encodedStrings[slot].toCharArray();

            int j;
            switch (plain[0] & 255) {
                case 0:
                    j = 180;
                    break;
                case 1:
                    j = 253;
                    break;
                case 2:
                    j = 18;
                    break;
                case 3:
                    j = 42;
                    break;
                case 4:
                    j = 181;
                    break;
                case 5:
                    j = 167;
                    break;
                case 6:
                    j = 209;
                    break;
                case 7:
                    j = 3;
                    break;
                case 8:
                    j = 137;
                    break;
                case 9:
                    j = 17;
                    break;
                case 10:
                    j = 89;
                    break;
                case 11:
                    j = 82;
                    break;
                case 12:
                    j = 8;
                    break;
                case 13:
                    j = 185;
                    break;
                case 14:
                    j = 198;
                    break;
                case 15:
                    j = 31;
                    break;
                case 16:
                    j = 254;
                    break;
                case 17:
                    j = 189;
                    break;
                case 18:
                    j = 21;
                    break;
                case 19:
                    j = 88;
                    break;
                case 20:
                    j = 242;
                    break;
                case 21:
                    j = 125;
                    break;
                case 22:
                    j = 138;
                    break;
                case 23:
                    j = 103;
                    break;
                case 24:
                    j = 72;
                    break;
                case 25:
                    j = 221;
                    break;
                case 26:
                    j = 29;
                    break;
                case 27:
                    j = 139;
                    break;
                case 28:
                    j = 225;
                    break;
                case 29:
                    j = 234;
                    break;
                case 30:
                    j = 37;
                    break;
                case 31:
                    j = 64;
                    break;
                case 32:
                    j = 187;
                    break;
                case 33:
                    j = 61;
                    break;
                case 34:
                    j = 105;
                    break;
                case 35:
                    j = 155;
                    break;
                case 36:
                    j = 144;
                    break;
                case 37:
                    j = 122;
                    break;
                case 38:
                    j = 133;
                    break;
                case 39:
                    j = 99;
                    break;
                case 40:
                    j = 169;
                    break;
                case 41:
                    j = 1;
                    break;
                case 42:
                    j = 149;
                    break;
                case 43:
                    j = 197;
                    break;
                case 44:
                    j = 216;
                    break;
                case 45:
                    j = 211;
                    break;
                case 46:
                    j = 10;
                    break;
                case 47:
                    j = 140;
                    break;
                case 48:
                    j = 163;
                    break;
                case 49:
                    j = 116;
                    break;
                case 50:
                    j = 70;
                    break;
                case 51:
                    j = 143;
                    break;
                case 52:
                    j = 246;
                    break;
                case 53:
                    j = 56;
                    break;
                case 54:
                    j = 81;
                    break;
                case 55:
                    j = 179;
                    break;
                case 56:
                    j = 83;
                    break;
                case 57:
                    j = 90;
                    break;
                case 58:
                    j = 230;
                    break;
                case 59:
                    j = 247;
                    break;
                case 60:
                    j = 251;
                    break;
                case 61:
                    j = 51;
                    break;
                case 62:
                    j = 12;
                    break;
                case 63:
                    j = 5;
                    break;
                case 64:
                    j = 76;
                    break;
                case 65:
                    j = 168;
                    break;
                case 66:
                    j = 206;
                    break;
                case 67:
                    j = 24;
                    break;
                case 68:
                    j = 205;
                    break;
                case 69:
                    j = 174;
                    break;
                case 70:
                    j = 203;
                    break;
                case 71:
                    j = 188;
                    break;
                case 72:
                    j = 200;
                    break;
                case 73:
                    j = 111;
                    break;
                case 74:
                    j = 80;
                    break;
                case 75:
                    j = 159;
                    break;
                case 76:
                    j = 151;
                    break;
                case 77:
                    j = 154;
                    break;
                case 78:
                    j = 152;
                    break;
                case 79:
                    j = 201;
                    break;
                case 80:
                    j = 194;
                    break;
                case 81:
                    j = 7;
                    break;
                case 82:
                    j = 54;
                    break;
                case 83:
                    j = 255;
                    break;
                case 84:
                    j = 177;
                    break;
                case 85:
                    j = 207;
                    break;
                case 86:
                    j = 229;
                    break;
                case 87:
                    j = 16;
                    break;
                case 88:
                    j = 166;
                    break;
                case 89:
                    j = 195;
                    break;
                case 90:
                    j = 77;
                    break;
                case 91:
                    j = 238;
                    break;
                case 92:
                    j = 136;
                    break;
                case 93:
                    j = 142;
                    break;
                case 94:
                    j = 126;
                    break;
                case 95:
                    j = 182;
                    break;
                case 96:
                    j = 43;
                    break;
                case 97:
                    j = 164;
                    break;
                case 98:
                    j = 178;
                    break;
                case 99:
                    j = 26;
                    break;
                case 100:
                    j = 69;
                    break;
                case 101:
                    j = 53;
                    break;
                case 102:
                    j = 196;
                    break;
                case 103:
                    j = 85;
                    break;
                case 104:
                    j = 49;
                    break;
                case 105:
                    j = 66;
                    break;
                case 106:
                    j = 106;
                    break;
                case 107:
                    j = 208;
                    break;
                case 108:
                    j = 58;
                    break;
                case 109:
                    j = 191;
                    break;
                case 110:
                    j = 217;
                    break;
                case 111:
                    j = 157;
                    break;
                case 112:
                    j = 114;
                    break;
                case 113:
                    j = 45;
                    break;
                case 114:
                    j = 46;
                    break;
                case 115:
                    j = 73;
                    break;
                case 116:
                    j = 146;
                    break;
                case 117:
                    j = 192;
                    break;
                case 118:
                    j = 132;
                    break;
                case 119:
                    j = 199;
                    break;
                case 120:
                    j = 84;
                    break;
                case 121:
                    j = 52;
                    break;
                case 122:
                    j = 91;
                    break;
                case 123:
                    j = 33;
                    break;
                case 124:
                    j = 165;
                    break;
                case 125:
                    j = 115;
                    break;
                case 126:
                    j = 68;
                    break;
                case 127:
                    j = 2;
                    break;
                case 128:
                    j = 232;
                    break;
                case 129:
                    j = 239;
                    break;
                case 130:
                    j = 121;
                    break;
                case 131:
                    j = 202;
                    break;
                case 132:
                    j = 87;
                    break;
                case 133:
                    j = 231;
                    break;
                case 134:
                    j = 235;
                    break;
                case 135:
                    j = 60;
                    break;
                case 136:
                    j = 63;
                    break;
                case 137:
                    j = 214;
                    break;
                case 138:
                    j = 36;
                    break;
                case 139:
                    j = 112;
                    break;
                case 140:
                    j = 79;
                    break;
                case 141:
                    j = 150;
                    break;
                case 142:
                    j = 210;
                    break;
                case 143:
                    j = 34;
                    break;
                case 144:
                    j = 183;
                    break;
                case 145:
                    j = 44;
                    break;
                case 146:
                    j = 158;
                    break;
                case 147:
                    j = 171;
                    break;
                case 148:
                    j = 110;
                    break;
                case 149:
                    j = 162;
                    break;
                case 150:
                    j = 124;
                    break;
                case 151:
                    j = 27;
                    break;
                case 152:
                    j = 241;
                    break;
                case 153:
                    j = 212;
                    break;
                case 154:
                    j = 22;
                    break;
                case 155:
                    j = 249;
                    break;
                case 156:
                    j = 23;
                    break;
                case 157:
                    j = 55;
                    break;
                case 158:
                    j = 244;
                    break;
                case 159:
                    j = 190;
                    break;
                case 160:
                    j = 39;
                    break;
                case 161:
                    j = 100;
                    break;
                case 162:
                    j = 9;
                    break;
                case 163:
                    j = 40;
                    break;
                case 164:
                    j = 250;
                    break;
                case 165:
                    j = 32;
                    break;
                case 166:
                    j = 50;
                    break;
                case 167:
                    j = 78;
                    break;
                case 168:
                    j = 20;
                    break;
                case 169:
                    j = 118;
                    break;
                case 170:
                    j = 11;
                    break;
                case 171:
                    j = 120;
                    break;
                case 172:
                    j = 135;
                    break;
                case 173:
                    j = 97;
                    break;
                case 174:
                    j = 0;
                    break;
                case 175:
                    j = 127;
                    break;
                case 176:
                    j = 65;
                    break;
                case 177:
                    j = 204;
                    break;
                case 178:
                    j = 4;
                    break;
                case 179:
                    j = 86;
                    break;
                case 180:
                    j = 153;
                    break;
                case 181:
                    j = 74;
                    break;
                case 182:
                    j = 218;
                    break;
                case 183:
                    j = 147;
                    break;
                case 184:
                    j = 102;
                    break;
                case 185:
                    j = 170;
                    break;
                case 186:
                    j = 134;
                    break;
                case 187:
                    j = 13;
                    break;
                case 188:
                    j = 113;
                    break;
                case 189:
                    j = 109;
                    break;
                case 190:
                    j = 48;
                    break;
                case 191:
                    j = 95;
                    break;
                case 192:
                    j = 67;
                    break;
                case 193:
                    j = 104;
                    break;
                case 194:
                    j = 123;
                    break;
                case 195:
                    j = 59;
                    break;
                case 196:
                    j = 161;
                    break;
                case 197:
                    j = 131;
                    break;
                case 198:
                    j = 28;
                    break;
                case 199:
                    j = 94;
                    break;
                case 200:
                    j = 172;
                    break;
                case 201:
                    j = 35;
                    break;
                case 202:
                    j = 101;
                    break;
                case 203:
                    j = 108;
                    break;
                case 204:
                    j = 119;
                    break;
                case 205:
                    j = 184;
                    break;
                case 206:
                    j = 160;
                    break;
                case 207:
                    j = 215;
                    break;
                case 208:
                    j = 129;
                    break;
                case 209:
                    j = 6;
                    break;
                case 210:
                    j = 233;
                    break;
                case 211:
                    j = 223;
                    break;
                case 212:
                    j = 156;
                    break;
                case 213:
                    j = 93;
                    break;
                case 214:
                    j = 175;
                    break;
                case 215:
                    j = 226;
                    break;
                case 216:
                    j = 117;
                    break;
                case 217:
                    j = 186;
                    break;
                case 218:
                    j = 107;
                    break;
                case 219:
                    j = 220;
                    break;
                case 220:
                    j = 71;
                    break;
                case 221:
                    j = 243;
                    break;
                case 222:
                    j = 47;
                    break;
                case 223:
                    j = 25;
                    break;
                case 224:
                    j = 92;
                    break;
                case 225:
                    j = 130;
                    break;
                case 226:
                    j = 236;
                    break;
                case 227:
                    j = 252;
                    break;
                case 228:
                    j = 75;
                    break;
                case 229:
                    j = 237;
                    break;
                case 230:
                    j = 173;
                    break;
                case 231:
                    j = 41;
                    break;
                case 232:
                    j = 62;
                    break;
                case 233:
                    j = 245;
                    break;
                case 234:
                    j = 15;
                    break;
                case 235:
                    j = 224;
                    break;
                case 236:
                    j = 176;
                    break;
                case 237:
                    j = 128;
                    break;
                case 238:
                    j = 96;
                    break;
                case 239:
                    j = 228;
                    break;
                case 240:
                    j = 227;
                    break;
                case 241:
                    j = 219;
                    break;
                case 242:
                    j = 240;
                    break;
                case 243:
                    j = 38;
                    break;
                case 244:
                    j = 222;
                    break;
                case 245:
                    j = 14;
                    break;
                case 246:
                    j = 98;
                    break;
                case 247:
                    j = 248;
                    break;
                case 248:
                    j = 57;
                    break;
                case 249:
                    j = 30;
                    break;
                case 250:
                    j = 19;
                    break;
                case 251:
                    j = 148;
                    break;
                case 252:
                    j = 145;
                    break;
                case 253:
                    j = 193;
                    break;
                case 254:
                    j = 213;
                    break;
                default:
                    j = 141;
                    break;
            }
            int i4 = (key & 255) - j;
            if (i4 < 0) {
                i4 += 256;
            }
            int i5 = ((key & 65535) >>> 8) - j;
            if (i5 < 0) {
                i5 += 256;
            }
            int i6 = 0;
            while (i6 < plain.length) {
                if (i6 % 2 == 0) {
                    plain[i6] = (char) (plain[i6] ^ i4);
                    i4 = ((((i4 >>> 3) | (i4 << 5)) ^ plain[i6]) & 255);
                } else {
                    plain[i6] = (char) (plain[i6] ^ i5);
                    i5 = ((((i5 >>> 3) | (i5 << 5)) ^ plain[i6]) & 255);
                }
                i6++;
            }

            decodedStrings[slot] = new String(plain).intern();
        }
        return decodedStrings[slot];
    }
}
