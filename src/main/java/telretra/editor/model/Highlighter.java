package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;

/** Syntax coloring for the editor: each token from the {@link PreprocessingLexer} maps to a {@link Style}, the text between tokens becomes comment spans, and a `#` at a line start together with the name after it is colored as a directive.
*
*	{@link #rehighlight} re-lexes from the start of the changed line and stops at the first suitable newline after the edit; the old spans after it are kept and shifted by the length delta.
*/
public final class Highlighter
{
	private Highlighter() {}

	public enum Style {KEYWORD, IDENTIFIER, NUMBER, STRING, CHARACTER, PUNCTUATOR, COMMENT, PREPROCESSOR, ERROR, LOCKED}

	/** A styled half-open range. */
	@RecordInfo({"start", "end", "style"})
	public record StyledSpan(int start, int end, Style style) {}

	/** How many times the lexer has run, and how many characters the last run covered. */
	private static int lexCalls;
	private static int lastLexed;

	public static List<StyledSpan> highlight(String text) {
		List<StyledSpan> spans = new ArrayList<>();
		lex(spans, text, 0, Integer.MAX_VALUE, 0, RuntimeCompat.listOf());
		lastLexed = text.length();
		return spans;
	}

	/** Spans after an edit at `from` that removed `removed` and inserted `inserted` characters. */
	public static List<StyledSpan> rehighlight(List<StyledSpan> old, String text, int from, int removed, int inserted) {
		int delta = inserted - removed;
		//	step back to a line start that no old span crosses and that no backslash splices onto the line above
		int start = text.lastIndexOf('\n', from - 1) + 1;
		// Searching from start - 2 skips the newline that ends the previous line. For example,
		// with a break at 9 and start 10, the search from 8 finds the start of the line above.
		for (; start > 0; start = text.lastIndexOf('\n', start - 2) + 1)
			if (!straddles(old, start) && !spliced(text, start))
				break;

		List<StyledSpan> spans = new ArrayList<>();
		// Old spans that end at or before `start` are untouched by the edit and are kept as they
		// are.
		int prefix = firstEndingAfter(old, start);
		spans.addAll(old.subList(0, prefix));
		// When lexing starts mid-file, a "\n" is prepended so the first line counts as a line
		// start for `#`. The base is start - 1 so that character 1 of the substring maps back to
		// `start`.
		int resync = lex(spans, start == 0 ? text : "\n" + text.substring(start), start == 0 ? 0 : start - 1, from + inserted, delta, old);
		lastLexed = (resync >= 0 ? resync : text.length()) - start;
		//	after the resync point the old spans are reused, shifted by the length delta
		if (resync >= 0)
			for (int i = firstStartingAtOrAfter(old, resync - delta); i < old.size(); i++)
			{
				StyledSpan span = old.get(i);
				spans.add(new StyledSpan(span.start() + delta, span.end() + delta, span.style()));
			}
		return spans;
	}

	static int lexCalls() {
		return lexCalls;
	}

	static int lastLexed() {
		return lastLexed;
	}

	/** Lexes `text`, whose character 0 is at `base` in the full file, adding spans in full-file offsets. Returns the full-file offset just past the newline where lexing could stop, or -1 when it reached the end. */
	private static int lex(List<StyledSpan> spans, String text, int base, int resyncFrom, int delta, List<StyledSpan> old) {
		lexCalls += 1;
		PreprocessingLexer lexer = new PreprocessingLexer(new SourceFile(0, "editor.c", text), new DiagnosticCollector());
		int muted = 0;
		boolean directive = false;
		for (;;)
		{
			Token token = lexer.next();
			int start = token.span().start();
			int end = token.span().end();
			if (token.isEndOfFile())
				end = text.length();
			//	text between the previous token and this one is what the lexer skipped
			addComment(spans, text, muted, Math.min(start, text.length()), base);
			if (token.isEndOfFile())
				return -1;
			//	stop at a newline past the edit that no old span crosses
			if (token.kind() == TokenKind.NEWLINE && end > start && text.charAt(end - 1) == '\n'
					&& end + base - 3 >= resyncFrom && !straddles(old, end + base - delta))
				return end + base;
			if (token.has(2))
				directive = false;
			Style style = styleOf(token.kind());
			// A `#` opens a directive only when nothing but whitespace comes before it on its
			// line.
			if (token.kind() == TokenKind.PUNCTUATOR && token.text().equals("#") && startsLine(text, start))
			{
				directive = true;
				style = Style.PREPROCESSOR;
			}
			else if (directive && token.kind() == TokenKind.IDENTIFIER)
			{
				style = Style.PREPROCESSOR;
				directive = false;
				// After include or embed, the lexer is told to read the next token as a header
				// name, which is styled as a string.
				if (token.text().equals("include") || token.text().equals("embed"))
					lexer.expectHeaderName();
			}
			else if (token.kind() == TokenKind.IDENTIFIER && Keyword.of(token.text()).isPresent())
			{
				style = Style.KEYWORD;
				directive = false;
			}
			else
				directive = false;
			// Empty tokens and newlines get no span.
			if (end > start && token.kind() != TokenKind.NEWLINE)
				spans.add(new StyledSpan(start + base, end + base, style));
			muted = Math.max(muted, end);
		}
	}

	/** Whether the line break before the line at `lineStart` is preceded by a backslash. */
	private static boolean spliced(String text, int lineStart) {
		int terminator = lineStart - 1;
		//	look past the `\r` of a CRLF break
		if (terminator > 0 && text.charAt(terminator - 1) == '\r')
			terminator -= 1;
		// The checks for terminator > 0 keep the lookbehind inside the text at the first line.
		return terminator > 0 && text.charAt(terminator - 1) == '\\';
	}

	/** Whether a span starts before `offset` and ends after it. */
	private static boolean straddles(List<StyledSpan> spans, int offset) {
		int index = firstEndingAfter(spans, offset);
		return index < spans.size() && spans.get(index).start() < offset;
	}

	/** The first index whose span ends after `offset`; spans are sorted. */
	static int firstEndingAfter(List<StyledSpan> spans, int offset) {
		int low = 0;
		int high = spans.size();
		while (low < high)
		{
			// The unsigned shift keeps the midpoint correct even when low + high overflows int.
			int mid = (low + high) >>> 1;
			if (spans.get(mid).end() > offset)
				high = mid;
			else
				low = mid + 1;
		}
		return low;
	}

	/** The first index whose span starts at or after `offset`. */
	static int firstStartingAtOrAfter(List<StyledSpan> spans, int offset) {
		int low = 0;
		int high = spans.size();
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			if (spans.get(mid).start() >= offset)
				high = mid;
			else
				low = mid + 1;
		}
		return low;
	}

	/** Whether only whitespace precedes `offset` on its line. */
	private static boolean startsLine(String text, int offset) {
		for (int i = offset - 1; i >= 0 && text.charAt(i) != '\n'; i -= 1)
			if (!Character.isWhitespace(text.charAt(i)))
				return false;
		return true;
	}

	/** Adds the text between `from` and `to`, trimmed of whitespace, as one comment span. */
	private static void addComment(List<StyledSpan> spans, String text, int from, int to, int base) {
		int start = from;
		while (start < to && Character.isWhitespace(text.charAt(start)))
			start += 1;
		int end = to;
		while (end > start && Character.isWhitespace(text.charAt(end - 1)))
			end -= 1;
		if (end > start)
			spans.add(new StyledSpan(start + base, end + base, Style.COMMENT));
	}

	private static Style styleOf(TokenKind kind) {
		return switch (kind)
		{
			case KEYWORD -> Style.KEYWORD;
			case IDENTIFIER -> Style.IDENTIFIER;
			case INTEGER_CONSTANT, FLOATING_CONSTANT, PP_NUMBER -> Style.NUMBER;
			case STRING_LITERAL, HEADER_NAME -> Style.STRING;
			case CHARACTER_CONSTANT -> Style.CHARACTER;
			case PUNCTUATOR, NEWLINE, END_OF_FILE -> Style.PUNCTUATOR;
			case OTHER -> Style.ERROR;
		};
	}
}
