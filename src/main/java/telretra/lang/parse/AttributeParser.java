/*
 * Reads C23 attribute specifiers at the shared token cursor and builds AttributeSpecifier nodes.
 * parseSequence collects consecutive [[ ... ]] groups, parseSpecifier splits each group into
 * comma-separated attributes, and parseAttribute reads each one as an optional prefix, a name and
 * an optional argument clause whose tokens are kept unparsed. startsAttributeSpecifier and
 * skipAttributeSpecifier only peek, so other parsers can test for or step over attributes without
 * moving the cursor.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeArgumentClause;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Parses C23 attribute specifier sequences: {@code [[ attribute-list ]]}, where each attribute is
 * an optionally prefixed name ({@code prefix::name}) with an optional argument clause kept as its
 * raw tokens.
 */
final class AttributeParser {
  private final ParserContext context;
  /**
   * The context's own cursor, so every parser of the unit reads and advances the same position.
   */
  private final TokenCursor cursor;

  AttributeParser(final ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /** Parses the attribute specifiers that start here, if any; none gives an empty list. */
  List<AttributeSpecifier> parseSequence() {
    if (!startsAttributeSpecifier(0)) {
      return RuntimeCompat.listOf();
    }
    final List<AttributeSpecifier> specifiers = new ArrayList<>();
    // Runs of specifiers are read until a token pair that is not [[, so [[a]] [[b]] gives a list
    // of two specifiers.
    while (startsAttributeSpecifier(0)) {
      specifiers.add(parseSpecifier());
    }
    return specifiers;
  }

  /** Whether an attribute specifier, {@code [[}, starts at the token {@code offset} ahead. */
  boolean startsAttributeSpecifier(final int offset) {
    return cursor.peek(offset).is(Punctuator.LEFT_BRACKET)
        && cursor.peek(offset + 1).is(Punctuator.LEFT_BRACKET);
  }

  /**
   * The offset just past the attribute specifier that starts {@code offset} tokens ahead, found
   * by matching its brackets without consuming anything.
   */
  int skipAttributeSpecifier(final int offset) {
    // Counts only square brackets. For [[ x ]] at offset 0 the depth goes 1, 2, stays 2 at x, then
    // 1 and 0, so index 5 is returned. An unclosed specifier stops at the end-of-file token and
    // returns its offset.
    int depth = 0;
    int index = offset;
    while (true) {
      final var token = cursor.peek(index);
      if (token.isEndOfFile()) {
        return index;
      }
      index++;
      if (token.is(Punctuator.LEFT_BRACKET)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_BRACKET) && --depth == 0) {
        return index;
      }
    }
  }

  private AttributeSpecifier parseSpecifier() {
    // Consumes both opening brackets; startsAttributeSpecifier has already checked that they are
    // there.
    final var start = cursor.advance().span();
    cursor.advance();
    final List<Attribute> attributes = new ArrayList<>();
    // An attribute list may have empty entries, as in [[, deprecated]].
    while (!cursor.at(Punctuator.RIGHT_BRACKET) && !cursor.atEndOfFile()) {
      if (cursor.accept(Punctuator.COMMA)) {
        continue;
      }
      attributes.add(parseAttribute());
      // An attribute not followed by a comma ends the list. Whatever stands there then goes to
      // expectClosing, which reports it and skips to the closer when it can.
      if (!cursor.at(Punctuator.COMMA)) {
        break;
      }
    }
    // Each closing bracket is expected separately, so a missing one is reported in its own right.
    context.expectClosing(Punctuator.RIGHT_BRACKET);
    context.expectClosing(Punctuator.RIGHT_BRACKET);
    return new AttributeSpecifier(cursor.spanFrom(start), attributes);
  }

  private Attribute parseAttribute() {
    final var first = parseAttributeIdentifier();
    @Nullable Identifier prefix = null;
    var name = first;
    // With ::, the first identifier becomes the prefix and a second one is the name. Without it,
    // the prefix stays null.
    if (cursor.accept(Punctuator.COLON_COLON)) {
      prefix = first;
      name = parseAttributeIdentifier();
    }
    @Nullable AttributeArgumentClause arguments = null;
    if (cursor.at(Punctuator.LEFT_PAREN)) {
      arguments = parseArgumentClause();
    }
    return new Attribute(cursor.spanFrom(first.span()), prefix, name, arguments);
  }

  /** An attribute token is an identifier, or a keyword taken as one. */
  private Identifier parseAttributeIdentifier() {
    final var token = cursor.peek();
    // Any other token kind, such as a constant or a punctuator, is reported and aborts the whole
    // specifier.
    if (token.kind() != TokenKind.IDENTIFIER && token.kind() != TokenKind.KEYWORD) {
      context.reportExpectedIdentifier(token, Phrase.ATTRIBUTE);
      throw context.abort();
    }
    cursor.advance();
    return new Identifier(token.span(), token.text());
  }

  /** Parses {@code ( balanced-token-sequence )}, keeping the tokens between the parentheses. */
  private AttributeArgumentClause parseArgumentClause() {
    final var open = cursor.advance();
    final List<Token> tokens = new ArrayList<>();
    // Counts all three bracket kinds alike, without matching their kinds. For (a(b)), the tokens
    // kept are a ( b ), and the outer parentheses are left out.
    int depth = 0;
    while (true) {
      final var token = cursor.peek();
      if (token.isEndOfFile()) {
        context.reportExpected(Punctuator.RIGHT_PAREN.spelling(), token);
        throw context.abort();
      }
      if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)
          || token.is(Punctuator.LEFT_BRACE)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)
          || token.is(Punctuator.RIGHT_BRACE)) {
        // A closer at depth 0 ends the clause. It is left for expectClosing, which consumes it
        // when it is a ), or reports it and skips or aborts otherwise.
        if (depth == 0) {
          break;
        }
        depth--;
      }
      tokens.add(cursor.advance());
    }
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return new AttributeArgumentClause(cursor.spanFrom(open.span()), tokens);
  }
}
