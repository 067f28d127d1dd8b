package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parsed embed parameter list.
 *
 * <p><strong>Invariant:</strong> each field contains the raw token clause for its canonical
 * parameter and defaults are used when a parameter is omitted.
 *
 * @param limit maximum byte count, or -1 for no limit.
 * @param prefix tokens inserted before non-empty embedded bytes.
 * @param suffix tokens inserted after non-empty embedded bytes.
 * @param ifEmpty tokens used when no bytes are embedded.
 */
@RecordInfo({"limit", "prefix", "suffix", "ifEmpty"})
record EmbedParameters(
		long limit,
		List<Token> prefix,
		List<Token> suffix,
		List<Token> ifEmpty) {

	/** Default parameters: no limit and empty clauses. */
	static final EmbedParameters NONE = new EmbedParameters(
			-1L,
			RuntimeCompat.listOf(),
			RuntimeCompat.listOf(),
			RuntimeCompat.listOf());

	/**
	 * Creates an immutable parameter set.
	 *
	 * @param limit maximum byte count, or -1 for no limit.
	 * @param prefix tokens inserted before non-empty embedded bytes.
	 * @param suffix tokens inserted after non-empty embedded bytes.
	 * @param ifEmpty tokens used when no bytes are embedded.
	 */
	EmbedParameters {
		prefix = RuntimeCompat.listCopyOf(prefix);
		suffix = RuntimeCompat.listCopyOf(suffix);
		ifEmpty = RuntimeCompat.listCopyOf(ifEmpty);
	}

	/**
	 * Parses a guarded parameter list.
	 *
	 * @param tokens parameter tokens after the resource literal.
	 * @param expander expansion callback for `limit`.
	 * @param directive span of the `#embed` directive.
	 * @param commit whether diagnostics are reported.
	 * @param sink diagnostic destination.
	 * @return parsed parameters, or `null` when parsing failed.
	 */
	static @Nullable EmbedParameters parse(
			List<Token> tokens,
			UnaryOperator<List<Token>> expander,
			Span directive,
			boolean commit,
			DiagnosticSink sink) {
		var limit = -1L;
		var prefix = RuntimeCompat.<Token> listOf();
		var suffix = RuntimeCompat.<Token> listOf();
		var ifEmpty = RuntimeCompat.<Token> listOf();
		var seen = new LinkedHashSet<String>();
		int cursor = 0;
		while (cursor < tokens.size()) {
			var name = tokens.get(cursor);
			if (name.kind() != TokenKind.IDENTIFIER) {
				return fail(name.span(), "malformed_parameter", commit, sink);
			}
			cursor++;
			// A prefixed spelling such as `name::x` is rejected; the span covers the name, the
			// `::` and the following token when there is one.
			if (cursor < tokens.size() && tokens.get(cursor).is(Punctuator.COLON_COLON)) {
				var span = name.span().union(tokens.get(cursor).span());
				if (cursor + 1 < tokens.size()) {
					span = span.union(tokens.get(cursor + 1).span());
				}
				return fail(span, "unsupported_parameter", commit, sink);
			}
			var canonical = canonicalName(name.text());
			if (canonical == null) {
				return fail(name.span(), "unsupported_parameter", commit, sink);
			}
			// Duplicates are checked after canonicalization, so `limit` and `__limit__` together
			// are reported as a duplicate.
			if (!seen.add(canonical)) {
				return fail(name.span(), "duplicate_parameter", commit, sink);
			}
			if (cursor >= tokens.size() || !tokens.get(cursor).is(Punctuator.LEFT_PAREN)) {
				return fail(name.span(), "malformed_parameter", commit, sink);
			}
			var closing = closingParenthesis(tokens, cursor);
			if (closing < 0) {
				return fail(name.span(), "malformed_parameter", commit, sink);
			}
			// The clause excludes the outer parentheses, and the cursor then resumes after the
			// closing one.
			var clause = new ArrayList<>(tokens.subList(cursor + 1, closing));
			cursor = closing + 1;
			switch (canonical) {
				case "limit" -> {
					var expanded = expander.apply(clause);
					var value = ExpressionEvaluator.evaluateValue(expanded, name.span(),
							commit ? sink : result -> {});
					// A negative signed value is invalid, but an unsigned value with the top bit
					// set is a huge positive count.
					if (value == null || (!value.unsigned() && value.bits() < 0L)) {
						return fail(name.span(), "invalid_limit", commit, sink);
					}
					// Unsigned values above Long.MAX_VALUE are clamped to it; unsigned all-ones
					// bits (-1L) gives Long.MAX_VALUE, not -1.
					limit = value.unsigned() && value.bits() < 0L
							? Long.MAX_VALUE
							: value.bits();
				}
				case "prefix" -> prefix = clause;
				case "suffix" -> suffix = clause;
				case "if_empty" -> ifEmpty = clause;
				// Unreachable while canonicalName returns only these four names.
				default -> throw new IllegalStateException("Unknown canonical parameter "
						+ canonical);
			}
		}
		// Omitted parameters keep the defaults: limit -1 and empty clauses.
		return new EmbedParameters(limit, prefix, suffix, ifEmpty);
	}

	/**
	 * Resolves an optional identifier-double-underscore spelling to canonical form.
	 *
	 * @param spelling parameter spelling.
	 * @return canonical parameter name, or `null` for an unknown parameter.
	 */
	static @Nullable String canonicalName(String spelling) {
		// Only a spelling longer than four characters is stripped, so "__limit__" becomes "limit"
		// while "____" stays as written and is rejected.
		var text = spelling.length() > 4 && spelling.startsWith("__")
				&& spelling.endsWith("__")
						? spelling.substring(2, spelling.length() - 2)
						: spelling;
		return switch (text) {
			case "limit", "prefix", "suffix", "if_empty" -> text;
			default -> null;
		};
	}

	/**
	 * Reports a malformed embed directive.
	 *
	 * @param span diagnostic source range.
	 * @param reason stable reason key.
	 * @param commit whether the diagnostic is reported.
	 * @param sink diagnostic destination.
	 * @return `null`, allowing callers to use a compact one-line failure return.
	 */
	private static @Nullable EmbedParameters fail(
			Span span,
			String reason,
			boolean commit,
			DiagnosticSink sink) {
		if (commit) {
			sink.report(DiagnosticCode.INVALID_EMBED_DIRECTIVE,
					span,
					"reason",
					reason);
		}
		return null;
	}

	/**
	 * Finds the parenthesis that closes a balanced clause.
	 *
	 * @param tokens parameter tokens.
	 * @param opening index of `LEFT_PAREN`.
	 * @return the matching close index, or `-1` when absent.
	 */
	private static int closingParenthesis(List<Token> tokens, int opening) {
		// The opening token itself raises depth to 1, so for `( a ( b ) )` the last token is
		// returned; an unbalanced clause gives -1.
		int depth = 0;
		for (int i = opening; i < tokens.size(); i++) {
			if (tokens.get(i).is(Punctuator.LEFT_PAREN)) {
				depth++;
			} else if (tokens.get(i).is(Punctuator.RIGHT_PAREN)) {
				depth--;
				if (depth == 0)
					return i;
			}
		}
		return -1;
	}
}
