package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.TypePrinter;

/**
 * Signature help: which function the cursor is inside and which argument it
 * sits at. We walk the token stream backward from the cursor to the innermost
 * unclosed {@code (}, resolve the identifier before it as a macro
 * ({@code #define}), an in-scope symbol, or a library function, and count the
 * commas between that paren and the cursor for the active parameter.
 */
final class SignatureHelper {
    private final EditingService service;
    private final FileAnalysis analysis;

    SignatureHelper(EditingService service, FileAnalysis analysis) {
        this.service = service;
        this.analysis = analysis;
    }

    Optional<SignatureHelp> help(int offset) {
        if (analysis.comments.contains(offset)) {
            return Optional.empty();
        }
        List<Token> tokens = analysis.rawTokens;
        int last = lastIndexBefore(tokens, offset);
        if (last >= 0 && insideLiteral(tokens.get(last), offset)) {
            return Optional.empty();
        }

        // Walk backward to the innermost unclosed "(", counting the commas at its level.
        // An unclosed '[' or '{', or a ';' at that level, means the cursor is not in a call.
        int depth = 0; // closing brackets seen but not yet matched
        int commas = 0;
        int opener = -1;
        for (int j = last; j >= 0; j--) {
            Token t = tokens.get(j);
            if (t.span().end() > offset) {
                continue; // a token spanning the cursor is skipped.
            }
            if (t.is(Punctuator.RIGHT_PAREN) || t.is(Punctuator.RIGHT_BRACKET)
                    || t.is(Punctuator.RIGHT_BRACE)) {
                depth++;
            } else if (t.is(Punctuator.LEFT_PAREN)) {
                if (depth == 0) {
                    opener = j;
                    break;
                }
                depth--;
            } else if (t.is(Punctuator.LEFT_BRACKET) || t.is(Punctuator.LEFT_BRACE)) {
                if (depth == 0) {
                    return Optional.empty();
                }
                depth--;
            } else if (depth == 0 && t.is(Punctuator.COMMA)) {
                commas++;
            } else if (depth == 0 && t.is(Punctuator.SEMICOLON)) {
                return Optional.empty();
            }
        }
        if (opener < 1) {
            return Optional.empty();
        }

        Token callee = tokens.get(opener - 1);
        if (callee.kind() != TokenKind.IDENTIFIER || Keyword.of(callee.text()).isPresent()) {
            return Optional.empty();
        }
        SignatureHelp.SignatureInformation sig = resolve(callee, tokens.get(opener).span().start());
        if (sig == null) {
            return Optional.empty();
        }
        int active = sig.parameters().isEmpty()
                ? 0 : Math.min(commas, sig.parameters().size() - 1);
        return Optional.of(new SignatureHelp(RuntimeCompat.listOf(sig), 0, active));
    }

    /** Resolve the callee to a signature, or {@code null} if it has none worth showing. */
    private SignatureHelp.@Nullable SignatureInformation resolve(Token callee, int callOffset) {
        String name = callee.text();

        // Function-like macro.
        MacroDefinition macro = analysis.macros.lookup(name)
                .orElse(null);
        if (macro != null && macro.isFunctionLike()) {
            List<SignatureHelp.ParameterInformation> params = new ArrayList<>();
            for (String p : macro.parameters()) {
                params.add(new SignatureHelp.ParameterInformation(p));
            }
            if (macro.variadic()) {
                params.add(new SignatureHelp.ParameterInformation("..."));
            }
            String label = name + "(" + String.join(", ",
                    RuntimeCompat.streamToList(params.stream().map(SignatureHelp.ParameterInformation::label))) + ")";
            return new SignatureHelp.SignatureInformation(label, params, null);
        }

        // Source-defined symbol (player or library).
        Scope scope = Trees.scopeAt(analysis, callOffset);
        Symbol sym = scope.lookup(name)
                .orElse(null);
        if (sym != null) {
            CType t = sym.type();
            if (t instanceof PointerType pt) {
                // A call through a function pointer shows the pointee's signature.
                t = pt.pointee();
            }
            if (t instanceof FunctionType fn) {
                return fromType(sym, fn);
            }
            return null;
        }

        // Builtin library function.
        LibraryFunction lib = service.library().find(name)
                .orElse(null);
        if (lib == null) {
            return null;
        }
        List<SignatureHelp.ParameterInformation> params = new ArrayList<>();
        for (String p : lib.parameters()) {
            params.add(new SignatureHelp.ParameterInformation(p));
        }
        return new SignatureHelp.SignatureInformation(lib.signature(), params, lib.docKey());
    }

    private SignatureHelp.@Nullable SignatureInformation fromType(Symbol sym, FunctionType fn) {
        List<SignatureHelp.ParameterInformation> params = new ArrayList<>();
        List<String> piece = new ArrayList<>();
        for (FunctionType.Parameter p : fn.parameters()) {
            String s = TypePrinter.spellDeclaration(p.type(), nameOrEmpty(p.name()));
            params.add(new SignatureHelp.ParameterInformation(s));
            piece.add(s);
        }
        if (fn.isVariadic()) {
            params.add(new SignatureHelp.ParameterInformation("..."));
            piece.add("...");
        }
        String paramList = piece.isEmpty() ? "void" : String.join(", ", piece);
        String label = TypePrinter.spellDeclaration(fn.returnType(), sym.name() + "(" + paramList + ")");

        // Only a symbol declared outside the player's source takes a doc key from the library;
        // a player-defined function has none.
        String docKey = null;
        if (!service.isPlayerSource(analysis, sym.span().sourceId())) {
            docKey = service.library().find(sym.name())
                    .map(LibraryFunction::docKey).orElse(null);
        }
        return new SignatureHelp.SignatureInformation(label, params, docKey);
    }

    private static String nameOrEmpty(@Nullable String name) {
        return name == null ? "" : name;
    }

    /** Index of the token with the greatest start offset strictly before {@code offset}. */
    private static int lastIndexBefore(List<Token> tokens, int offset) {
        int lo = 0;
        int hi = tokens.size() - 1;
        int ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (tokens.get(mid).span().start() < offset) {
                ans = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return ans;
    }

    /**
     * {@code true} when {@code offset} lies inside the string or character
     * literal token {@code t}. A comma typed inside a literal must never
     * advance the active parameter index.
     */
    private static boolean insideLiteral(Token t, int offset) {
        boolean literal = t.kind() == TokenKind.STRING_LITERAL
                || t.kind() == TokenKind.CHARACTER_CONSTANT;
        return literal && CursorContext.insideLiteral(t, offset);
    }

}
