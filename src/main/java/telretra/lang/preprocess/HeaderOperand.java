/*
 * Parses the operand of an include-style directive from its tokens and returns the header name,
 * whether it is angled, its span and the tokens left after it. A leading header-name token is used
 * as-is. Otherwise the tokens are macro-expanded, and either an unprefixed string literal or a '<'
 * … '>' run is accepted. Each failure is reported to the sink under the caller's code with a
 * "reason" value, and null is returned.
 */
package telretra.lang.preprocess;

import java.util.List;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

@RecordInfo({"name", "angled", "span", "remaining"})
final record HeaderOperand(String name, boolean angled, Span span, List<Token> remaining) {

    static @Nullable HeaderOperand parse(
            List<Token> tokens, UnaryOperator<List<Token>> expand,
            Span directive, DiagnosticCode code, DiagnosticSink sink) {
        // With no tokens there is no token span, so the whole directive span is reported.
        if (tokens.isEmpty()) {
            sink.report(code, directive, "reason", "missing");
            return null;
        }
        Token head = tokens.get(0);
        if (head.kind() == TokenKind.HEADER_NAME) {
            String lexeme = head.text();
            // Only the first and last characters are stripped, so "<a.h>" gives name a.h and
            // angled true; the remaining tokens are returned unexpanded.
            return new HeaderOperand(lexeme.substring(1, lexeme.length() - 1),
                    lexeme.charAt(0) == '<', head.span(),
                    tokens.subList(1, tokens.size()));
        }
        // Expansion happens only when the head is not already a header-name token.
        List<Token> expanded = expand.apply(tokens);
        Token first = expanded.isEmpty() ? null : expanded.get(0);
        // A literal with an encoding prefix fails this test and ends up reported as malformed.
        if (first != null && first.kind() == TokenKind.STRING_LITERAL
                && EncodingPrefix.ofLiteral(first.text()) == EncodingPrefix.NONE) {
            String literal = first.text();
            // A length of two or less means the literal is just its quotes, as in "".
            if (literal.length() <= 2) {
                sink.report(code, first.span(), "reason", "empty_name");
                return null;
            }
            // The inner text is taken verbatim with no escape processing, and the form counts as
            // quoted.
            return new HeaderOperand(literal.substring(1, literal.length() - 1),
                    false, first.span(), expanded.subList(1, expanded.size()));
        }
        // After expansion, an angled name is rebuilt from the tokens between '<' and the next '>'.
        if (first != null && first.is(Punctuator.LESS)) {
            for (int i = 1; i < expanded.size(); i++) {
                if (expanded.get(i).is(Punctuator.GREATER)) {
                    // Index 1 means '>' directly follows '<', so nothing lies between them.
                    if (i == 1) {
                        sink.report(code, first.span().union(expanded.get(i).span()),
                                "reason", "empty_name");
                        return null;
                    }
                    // The span runs from '<' through the first '>', and the tokens after that '>'
                    // become the remainder.
                    return new HeaderOperand(Spelling.spell(expanded.subList(1, i)), true,
                            first.span().union(expanded.get(i).span()),
                            expanded.subList(i + 1, expanded.size()));
                }
            }
        }
        // This also covers a '<' with no closing '>'; the span is built from the unexpanded tokens
        // so it points at the written source.
        Span operandSpan = head.span().union(tokens.get(tokens.size() - 1).span());
        sink.report(code, operandSpan, "reason", "malformed");
        return null;
    }
}
