/*
 * Holds what every parser of one unit shares and gives them common operations. These are nesting
 * bounds, expectations that consume or report and abort, diagnostic reports with deduplication,
 * and recovery skips that move the cursor after a ParseAbort. The parsers call expect or
 * expectClosing, and those report through report and throw abort(). The catch sites then call a
 * synchronize or skip method, which can set recoveredAt. Because reportedAt and recoveredAt
 * compare cursor positions, a chain of failures at one token yields a single diagnostic.
 */
package telretra.lang.parse;

import java.util.List;

import telretra.lang.ast.Identifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * The state the parsers of one translation unit share: the token cursor, the diagnostic sink, the
 * typedef scopes, the nesting depth, and the parsers themselves. It also holds the error reporting
 * and recovery the parsers have in common.
 *
 * <p>One mistake gives one diagnostic: a second report at the token where the last one was made,
 * or right where a recovery stopped in front of a token it could not consume, is dropped.
 */
final class ParserContext {
  /** The deepest nesting of statements, declarators, initializers and expressions parsed. */
  static final int NESTING_LIMIT = 256;

  final TokenCursor cursor;
  final DiagnosticSink sink;
  final TypedefScope typedefs;
  final AttributeParser attributes;
  final ExpressionParser expressions;
  final DeclarationParser declarations;
  final StatementParser statements;

  /**
   * Current depth; every enterNesting that returns normally must be matched by exactly one
   * exitNesting.
   */
  private int nesting;
  /**
   * Set after the first depth report and never cleared, so a unit gets at most one nesting
   * diagnostic.
   */
  private boolean nestingReported;
  /** The cursor position of the last report, or -1. */
  private int reportedAt = -1;
  /** The position where a recovery stopped without consuming what it stopped at, or -1. */
  private int recoveredAt = -1;

  ParserContext(final List<Token> tokens, final DiagnosticSink sink) {
    // The cursor and the scopes come first: each parser takes them in its constructor.
    this.cursor = new TokenCursor(tokens);
    this.sink = sink;
    this.typedefs = new TypedefScope();
    this.attributes = new AttributeParser(this);
    this.expressions = new ExpressionParser(this);
    this.declarations = new DeclarationParser(this);
    this.statements = new StatementParser(this);
  }

  // --- nesting -------------------------------------------------------------------------------

  /**
   * Enters one more level of nesting. Past {@link #NESTING_LIMIT} the depth is reported, once per
   * unit, and parsing aborts without entering, so no matching {@link #exitNesting} is due.
   */
  void enterNesting() {
    if (nesting >= NESTING_LIMIT) {
      if (!nestingReported) {
        nestingReported = true;
        // The report goes straight to the sink, so the one-report-per-position rule in report does
        // not apply to it.
        sink.report(DiagnosticCode.NESTING_TOO_DEEP, cursor.peek().span(), "limit", NESTING_LIMIT);
      }
      throw abort();
    }
    nesting++;
  }

  /** Leaves the level entered by the matching {@link #enterNesting}. */
  void exitNesting() {
    nesting--;
  }

  /** The exception that unwinds to the nearest recovery point; the caller throws it. */
  ParseAbort abort() {
    return new ParseAbort();
  }

  // --- expectations --------------------------------------------------------------------------

  /** Consumes {@code punctuator} and returns it; anything else is reported and aborts. */
  Token expect(final Punctuator punctuator) {
    if (cursor.at(punctuator)) {
      return cursor.advance();
    }
    reportExpected(punctuator.spelling(), cursor.peek());
    throw abort();
  }

  /**
   * Consumes the {@code closer} that ends a bracketed construct. When something else stands there,
   * it is reported and skipped up to the closer, as long as the closer follows before the end of the
   * statement or block; otherwise parsing aborts.
   */
  void expectClosing(final Punctuator closer) {
    if (cursor.accept(closer)) {
      return;
    }
    reportExpected(closer.spelling(), cursor.peek());
    // Scans ahead without consuming anything until it can decide. For "b )" while expecting ), b
    // is reported and the ) at offset 1 matches, so two tokens are consumed. For "b ( c ) )" the
    // inner pair raises the depth to 1 and lowers it again, so the last ) ends the skip.
    int depth = 0;
    for (int offset = 0; ; offset++) {
      final var token = cursor.peek(offset);
      // Stopping at a brace or semicolon keeps the skip inside the current statement or block, so
      // it never crosses into the next one.
      if (token.isEndOfFile() || token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)
          || token.is(Punctuator.SEMICOLON)) {
        throw abort();
      }
      if (isOpener(token)) {
        depth++;
      } else if (isCloser(token)) {
        if (depth == 0) {
          // Only the closer looked for ends the skip; a closer of another kind belongs to an
          // enclosing construct.
          if (!token.is(closer)) {
            throw abort();
          }
          // Consumes offset + 1 tokens: the skipped ones and the closer itself.
          for (int skipped = 0; skipped <= offset; skipped++) {
            cursor.advance();
          }
          return;
        }
        depth--;
      }
    }
  }

  /** Consumes an identifier and returns it; anything else is reported and aborts. */
  Identifier expectIdentifier(final Phrase production) {
    final var token = cursor.peek();
    if (cursor.atIdentifier()) {
      cursor.advance();
      return new Identifier(token.span(), token.text());
    }
    reportExpectedIdentifier(token, production);
    throw abort();
  }

  /**
   * Consumes the {@code ;} that ends a statement or declaration and returns its span. A missing one
   * is reported at the end of the previous token. Parsing goes on when what follows starts a new
   * line or closes the block, as after a forgotten semicolon; anything else on the same line
   * aborts, so that it is skipped rather than parsed as a construct of its own.
   */
  Span expectSemicolon() {
    if (cursor.at(Punctuator.SEMICOLON)) {
      return cursor.advance().span();
    }
    final var found = cursor.peek();
    final var previous = cursor.previous().span();
    // With no previous token the report falls back to the found token's span; otherwise it is the
    // empty span at the previous token's end.
    final var at = previous.isNone()
        ? found.span()
        : new Span(previous.sourceId(), previous.end(), previous.end());
    report(DiagnosticCode.EXPECTED_TOKEN, at,
        "expected", Punctuator.SEMICOLON.spelling(), "found", found.text());
    // Continues for x = 1 followed by a new line, a } or the end of file. In that case the
    // previous token's span is returned as the end of the statement.
    if (!found.isEndOfFile() && !found.has(Token.START_OF_LINE)
        && !found.is(Punctuator.RIGHT_BRACE)) {
      throw abort();
    }
    return previous;
  }

  /**
   * After an entry of a comma-separated list, consumes the comma before the next entry and reports
   * whether one follows. A comma right before {@code closer} is a trailing comma and ends the list.
   */
  boolean continueList(final Punctuator closer) {
    // For {1, 2,} with } as closer, the comma after 2 is consumed and false is returned, leaving }
    // for the caller. With no comma, nothing is consumed and false is returned.
    return cursor.accept(Punctuator.COMMA) && !cursor.at(closer);
  }

  // --- reports -------------------------------------------------------------------------------

  /** Reports that {@code expected}, a token's spelling, should stand where {@code found} is. */
  void reportExpected(final String expected, final Token found) {
    report(DiagnosticCode.EXPECTED_TOKEN, found.span(), "expected", expected, "found", found.text());
  }

  /** Reports that a construct named by {@code expected} should stand where {@code found} is. */
  void reportExpected(final Phrase expected, final Token found) {
    report(DiagnosticCode.EXPECTED_TOKEN, found.span(), "expected", expected, "found", found.text());
  }

  /** Reports that an expression should start where {@code found} is. */
  void reportExpectedExpression(final Token found) {
    report(DiagnosticCode.EXPECTED_EXPRESSION, found.span(), "found", found.text());
  }

  /** Reports that an identifier should stand where {@code found} is, within {@code production}. */
  void reportExpectedIdentifier(final Token found, final Phrase production) {
    report(DiagnosticCode.EXPECTED_IDENTIFIER, found.span(),
        "context", production, "found", found.text());
  }

  /** Reports a token that cannot stand where it is, within {@code production}. */
  void reportUnexpected(final Token token, final Phrase production) {
    report(DiagnosticCode.UNEXPECTED_TOKEN, token.span(),
        "context", production, "found", token.text());
  }

  /** Reports a keyword the compiler does not support. */
  void reportUnsupported(final Token token, final Keyword keyword) {
    report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, token.span(), "construct", keyword.spelling());
  }

  private void report(final DiagnosticCode code, final Span span, final Object... nameValues) {
    final int position = cursor.position();
    // Deduplicates by cursor position, not by message. An expect failing at a token, followed by
    // an enclosing construct's expectation failing at that same token, gives one diagnostic.
    if (position == reportedAt || position == recoveredAt) {
      return;
    }
    reportedAt = position;
    sink.report(code, span, nameValues);
  }

  // --- recovery ------------------------------------------------------------------------------

  /**
   * Skips the rest of a failed statement, declaration or member: up to and including the next
   * {@code ;}, or a whole braced block, or up to (not including) a {@code }} that closes the
   * enclosing block.
   */
  void synchronizeToSemicolonOrBrace() {
    int depth = 0;
    while (!cursor.atEndOfFile()) {
      final var token = cursor.peek();
      // A { at any depth opens a level, so a whole function body is skipped as one block.
      if (token.is(Punctuator.LEFT_BRACE)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_BRACE)) {
        if (depth == 0) {
          // A } at depth 0 closes an enclosing block, so it is left for that block's parser, and
          // its position is recorded so that a complaint there is dropped.
          recoveredAt = cursor.position();
          return;
        }
        depth--;
        // The } that closes the outermost skipped block is consumed and ends the skip, so no ; is
        // needed after a braced body.
        if (depth == 0) {
          cursor.advance();
          return;
        }
      } else if (token.is(Punctuator.SEMICOLON) && depth == 0) {
        cursor.advance();
        return;
      }
      cursor.advance();
    }
    // Reaching the end of file also records the stop, so a later report at the end-of-file token
    // is dropped.
    recoveredAt = cursor.position();
  }

  /**
   * Skips the entry of a failed list entry up to the comma after it or the list's {@code closer},
   * neither of them consumed. Nested brackets are skipped whole; the skip also stops in front of a
   * {@code ;}, a brace or a closer that ends an enclosing construct.
   */
  void skipToCommaOrCloser(final Punctuator closer) {
    int depth = 0;
    while (!cursor.atEndOfFile()) {
      final var token = cursor.peek();
      // A comma or the list's closer at depth 0 returns without touching recoveredAt. Every other
      // stop, including the end of file, records its position so that a report there is dropped.
      if (depth == 0
          && (token.is(Punctuator.COMMA) || token.is(closer))) {
        return;
      }
      if (isOpener(token)) {
        // Braces nest only inside a braced list; elsewhere a brace ends the skip.
        if (token.is(Punctuator.LEFT_BRACE) && closer != Punctuator.RIGHT_BRACE && depth == 0) {
          break;
        }
        depth++;
      } else if (isCloser(token)) {
        if (depth == 0) {
          break;
        }
        depth--;
      } else if (token.is(Punctuator.SEMICOLON) && depth == 0) {
        break;
      }
      cursor.advance();
    }
    recoveredAt = cursor.position();
  }

  /**
   * Skips what remains of a failed parenthesized header, such as a {@code for} header that starts
   * at {@code headerStart} (just after its opening parenthesis), through its closing parenthesis.
   */
  void skipRestOfParenthesizedHeader(final int headerStart) {
    int depth = 0;
    int end = -1;
    // Scans by absolute index from the header's start rather than from the cursor. Parentheses
    // already consumed before the failure are therefore counted, and the depth stays right.
    for (int index = headerStart; ; index++) {
      final var token = cursor.tokenAt(index);
      if (token.isEndOfFile() || token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)) {
        // A brace or the end of file ends the scan in front of that token, so a header missing its
        // ) never swallows the body.
        end = index;
        break;
      }
      if (token.is(Punctuator.LEFT_PAREN)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_PAREN)) {
        if (depth == 0) {
          end = index + 1;
          break;
        }
        depth--;
      }
    }
    // Advances only while the cursor is short of end, so a cursor already past the header's close
    // is left where it is.
    while (cursor.position() < end && !cursor.atEndOfFile()) {
      cursor.advance();
    }
  }

  /**
   * Skips one token that cannot start anything where it stands, after it has been reported; a run
   * of such tokens is reported once.
   */
  void skipStrayToken() {
    cursor.advance();
    // The next pass then starts at the recorded position, so if the following token fails too, its
    // report is dropped.
    recoveredAt = cursor.position();
  }

  private static boolean isOpener(final Token token) {
    return token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)
        || token.is(Punctuator.LEFT_BRACE);
  }

  private static boolean isCloser(final Token token) {
    return token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)
        || token.is(Punctuator.RIGHT_BRACE);
  }
}
