/*
 * Validates the operand tokens of a #define and builds the MacroDefinition. On any error it
 * reports one INVALID_MACRO_DEFINITION diagnostic carrying a reason key and returns null. parse
 * reads the name, then a parameter list, but only when a '(' touches the name, then passes the
 * remaining tokens to checkReplacement. checkReplacement enforces the rules for '#', '##',
 * __VA_ARGS__ and __VA_OPT__. vaOptGroupEnd is used by checkReplacement to confirm that a
 * __VA_OPT__ group closes, and it is also visible to the rest of the package.
 */
package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parses the operands of a {@code #define} directive into a {@link MacroDefinition}.
 */
final class MacroDefinitionParser {

    private MacroDefinitionParser() {
    }

    /**
     * Parses a macro definition. A {@code (} that touches the macro name opens a parameter list;
     * anything else starts the replacement list of an object-like macro.
     *
     * @param tokens    the tokens after {@code define}, up to the end of the line.
     * @param directive the span of the whole directive, for diagnostics with no token of their own.
     * @param sink      the diagnostic sink.
     * @return the definition, or {@code null} when it is malformed, which has been reported.
     */
    static @Nullable MacroDefinition parse(List<Token> tokens, Span directive, DiagnosticSink sink) {
        // An empty operand list has no token to point at, so the whole directive's span is used.
        if (tokens.isEmpty())
            return fail(directive, "missing_name", sink);
        var name = tokens.get(0);
        // The name 'defined' is refused because Preprocessor.condition treats it as an operator
        // when it evaluates #if.
        if (name.kind() != TokenKind.IDENTIFIER || name.text().equals("defined"))
            return fail(name.span(), "invalid_name", sink);
        int index = 1;
        var parameters = new ArrayList<String>();
        var variadic = false;
        // Whitespace decides the kind of macro: #define F(x) opens a parameter list, while #define
        // F (x) makes an object-like macro whose replacement is (x).
        var functionLike = index < tokens.size() && tokens.get(index).is(Punctuator.LEFT_PAREN)
                && !tokens.get(index).has(Token.LEADING_WHITESPACE);
        if (functionLike) {
            index++;
            // An empty list closes at once; otherwise each parameter is followed by ',' or ')'.
            if (index < tokens.size() && tokens.get(index).is(Punctuator.RIGHT_PAREN)) {
                index++;
            } else {
                // Each pass reads one parameter and then one separator. For (a, b, ...) the passes
                // take a and ',', then b and ',', then ... and ')'.
                while (true) {
                    if (index >= tokens.size())
                        return fail(tokens.get(tokens.size() - 1).span(), "malformed_parameters", sink);
                    var parameter = tokens.get(index++);
                    if (parameter.is(Punctuator.ELLIPSIS)) {
                        // The ellipsis becomes the variadic flag and is not added to parameters;
                        // the separator check below then accepts only ')' after it.
                        variadic = true;
                    } else if (parameter.kind() == TokenKind.IDENTIFIER) {
                        if (parameter.text().equals("__VA_ARGS__") || parameter.text().equals("__VA_OPT__"))
                            return fail(parameter.span(), "reserved_parameter", sink);
                        // Parameters keep their written order, and a repeated name is rejected at
                        // its second occurrence.
                        if (parameters.contains(parameter.text()))
                            return fail(parameter.span(), "duplicate_parameter", sink);
                        parameters.add(parameter.text());
                    } else {
                        return fail(parameter.span(), "malformed_parameters", sink);
                    }
                    if (index >= tokens.size())
                        return fail(parameter.span(), "malformed_parameters", sink);
                    var separator = tokens.get(index++);
                    if (separator.is(Punctuator.RIGHT_PAREN))
                        break;
                    // Nothing may follow the '...' but the closing parenthesis.
                    if (variadic || !separator.is(Punctuator.COMMA))
                        return fail(separator.span(), "malformed_parameters", sink);
                }
            }
        }
        // The replacement is a view of the tokens after the ')' or after the name. It may be
        // empty.
        var replacement = tokens.subList(index, tokens.size());
        var reason = checkReplacement(replacement, functionLike, parameters, variadic);
        if (reason != null)
            return fail(reason.span(), reason.reason(), sink);
        // The span runs from the name to the line's last token, so it also covers the parameter
        // list when the replacement is empty.
        var span = name.span().union(tokens.get(tokens.size() - 1).span());
        return new MacroDefinition(name.text(), functionLike, parameters, variadic, replacement, span, false);
    }

    /**
     * Finds the end of the {@code __VA_OPT__} group that starts at {@code index}.
     *
     * @param replacement a replacement list.
     * @param index       the index of a {@code __VA_OPT__} token in it.
     * @return the index of the parenthesis that closes the group, or {@code -1} when no
     * parenthesized group follows.
     */
    static int vaOptGroupEnd(List<Token> replacement, int index) {
        // The result is -1 when __VA_OPT__ is the last token or is not directly followed by '('.
        if (index + 1 >= replacement.size() || !replacement.get(index + 1).is(Punctuator.LEFT_PAREN))
            return -1;
        // Depth counting begins at the '(' itself, so nested parentheses are skipped. For
        // __VA_OPT__ ( f ( x ) ) at indices 0 to 6, the depth goes 1, 2, 1, 0 at indices 1, 3, 5,
        // 6, and the result is 6.
        int depth = 0;
        for (int i = index + 1; i < replacement.size(); i++) {
            var token = replacement.get(i);
            if (token.is(Punctuator.LEFT_PAREN)) {
                depth++;
            } else if (token.is(Punctuator.RIGHT_PAREN)) {
                depth--;
                if (depth == 0)
                    return i;
            }
        }
        // Parentheses still unbalanced at the end of the list also give -1.
        return -1;
    }

    /**
     * A fault in a replacement list.
     *
     * @param span   where it lies.
     * @param reason the stable reason key.
     */
    private record Fault(Span span, String reason) {
    }

    /**
     * Checks the constraints on a replacement list: {@code ##} has an operand on both sides, a
     * function-like macro's {@code #} is followed by a parameter, and {@code __VA_ARGS__} and
     * {@code __VA_OPT__} appear only in a variadic macro, the latter followed by its group.
     */
    private static @Nullable Fault checkReplacement(List<Token> replacement, boolean functionLike,
            List<String> parameters, boolean variadic) {
        // An empty replacement list is valid for both kinds of macro.
        if (replacement.isEmpty())
            return null;
        // A '##' at either edge has no operand on that side, so the edges are checked before the
        // token scan.
        if (replacement.get(0).is(Punctuator.HASH_HASH))
            return new Fault(replacement.get(0).span(), "paste_at_edge");
        var last = replacement.get(replacement.size() - 1);
        if (last.is(Punctuator.HASH_HASH))
            return new Fault(last.span(), "paste_at_edge");
        for (int i = 0; i < replacement.size(); i++) {
            var token = replacement.get(i);
            if (token.isIdentifier("__VA_ARGS__") && !variadic)
                return new Fault(token.span(), "va_args");
            if (token.isIdentifier("__VA_OPT__")) {
                if (!variadic)
                    return new Fault(token.span(), "va_args");
                if (vaOptGroupEnd(replacement, i) < 0)
                    return new Fault(token.span(), "va_opt");
            }
            // '#' is checked only in function-like macros; in an object-like macro it stays an
            // ordinary token.
            if (functionLike && token.is(Punctuator.HASH)) {
                var next = i + 1 < replacement.size() ? replacement.get(i + 1) : null;
                // In a variadic macro, '#' may also be followed by __VA_ARGS__ or __VA_OPT__. For
                // #define S(x) #y the token y is no parameter, so the fault is reported at the
                // '#'.
                var operand = next != null && next.kind() == TokenKind.IDENTIFIER
                        && (parameters.contains(next.text())
                        || variadic && (next.text().equals("__VA_ARGS__") || next.text().equals("__VA_OPT__")));
                if (!operand)
                    return new Fault(token.span(), "stringize_operand");
            }
        }
        return null;
    }

    /**
     * Every failure passes through here, so a malformed definition yields exactly one diagnostic
     * and parse returns null.
     */
    private static @Nullable MacroDefinition fail(Span span, String reason, DiagnosticSink sink) {
        sink.report(DiagnosticCode.INVALID_MACRO_DEFINITION, span, "reason", reason);
        return null;
    }
}
