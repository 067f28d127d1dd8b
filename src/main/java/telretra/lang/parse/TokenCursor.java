package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * A forward cursor over a fixed list of tokens.
 *
 * <p>The stream always ends in an end-of-file token. Peeking past the end yields that sentinel, so
 * lookahead never falls off the list.
 */
final class TokenCursor {
  /**
   * An immutable list that always ends with an end-of-file token.
   */
  private final List<Token> tokens;
  private int position;

  /** Wraps the given tokens, ensuring an end-of-file sentinel terminates the stream. */
  TokenCursor(final List<Token> tokens) {
    this.tokens = withEndOfFile(tokens);
  }

  private static List<Token> withEndOfFile(final List<Token> tokens) {
    // A stream that already ends in end-of-file is copied as it is.
    if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).isEndOfFile()) {
      return RuntimeCompat.listCopyOf(tokens);
    }
    final var copy = new ArrayList<Token>(tokens);
    // The added sentinel has zero width at the end of the last token, in the same source. For
    // example, a last token ending at 42 gives 42..42. An empty stream, or a last token with no
    // span, gives Span.NONE.
    final var end =
        tokens.isEmpty()
            ? Span.NONE
            : tokens.get(tokens.size() - 1).span().isNone()
                ? Span.NONE
                : new Span(
                    tokens.get(tokens.size() - 1).span().sourceId(),
                    tokens.get(tokens.size() - 1).span().end(),
                    tokens.get(tokens.size() - 1).span().end());
    copy.add(Token.endOfFile(end));
    return RuntimeCompat.listCopyOf(copy);
  }

  /** Returns the current token without consuming it. */
  Token peek() {
    return tokens.get(position);
  }

  /**
   * Returns the token {@code offset} positions ahead without consuming, clamping to the sentinel.
   */
  Token peek(final int offset) {
    // Lookahead past the end lands on the sentinel. With three tokens including end-of-file,
    // position 1 and offset 5 give min(6, 2) = 2.
    return tokens.get(Math.min(position + offset, tokens.size() - 1));
  }

  /** Consumes the current token, returning it. The end-of-file sentinel is never consumed past. */
  Token advance() {
    final var token = tokens.get(position);
    // The position never moves past the sentinel, so peek() always stays in range, and advancing
    // at the end consumes nothing.
    if (!token.isEndOfFile()) {
      position++;
    }
    return token;
  }

  /** Returns the most recently consumed token, or the first token when none has been. */
  Token previous() {
    // At position 0 this returns the first token, so spanFrom before any token is consumed joins
    // with that token.
    return tokens.get(Math.max(position - 1, 0));
  }

  /**
   * Returns the token at {@code index}, clamping out-of-range values to the nearest end of the
   * stream.
   */
  Token tokenAt(final int index) {
    return tokens.get(RuntimeCompat.clamp(index, 0, tokens.size() - 1));
  }

  /** Returns the current position. */
  int position() {
    return position;
  }

  /** Reports whether every real token has been consumed. */
  boolean atEndOfFile() {
    return peek().isEndOfFile();
  }

  /** Reports whether the current token is a specific punctuator. */
  boolean at(final Punctuator punctuator) {
    return peek().is(punctuator);
  }

  /** Reports whether the current token is a specific keyword. */
  boolean at(final Keyword keyword) {
    return peek().is(keyword);
  }

  /** Reports whether the current token is an identifier. */
  boolean atIdentifier() {
    return peek().kind() == TokenKind.IDENTIFIER;
  }

  /** Consumes the current token when it is {@code punctuator}; reports whether it was consumed. */
  boolean accept(final Punctuator punctuator) {
    if (at(punctuator)) {
      advance();
      return true;
    }
    return false;
  }

  /** Consumes the current token when it is {@code keyword}; reports whether it was consumed. */
  boolean accept(final Keyword keyword) {
    if (at(keyword)) {
      advance();
      return true;
    }
    return false;
  }

  /** Returns the span from {@code start} through the most recently consumed token. */
  Span spanFrom(final Span start) {
    // The end of the span is the last consumed token, not the current one, so it excludes the
    // token that was only peeked.
    return Spans.join(start, previous().span());
  }
}
