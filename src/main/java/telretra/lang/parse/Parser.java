/*
 * Drives one parse from a single ParserContext that owns the cursor, the sink and all the
 * sub-parsers. parseTranslationUnit reads external declarations one at a time until the
 * end-of-file token, and each pass is its own recovery point. A ParseAbort is caught per
 * declaration, and the context's recovery then moves the cursor forward before the next pass.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * Parses the tokens of one preprocessed translation unit into its syntax tree, reporting syntax
 * errors to the sink. After an error the parser skips to the next declaration it can read, so one
 * mistake gives one diagnostic and the rest of the file is still parsed.
 */
public final class Parser {
  private final ParserContext context;

  /**
   * @param tokens the unit's tokens, as {@link Parsers#tokenize} gives them; an end-of-file token
   *     is added when they do not end in one
   * @param sink receives the syntax errors
   */
  public Parser(final List<Token> tokens, final DiagnosticSink sink) {
    // One context per parser: the typedef scopes, the nesting depth and the report deduplication
    // all start fresh for each unit.
    this.context = new ParserContext(tokens, sink);
  }

  /** Parses the whole token stream as a {@code translation-unit}. */
  public TranslationUnit parseTranslationUnit() {
    final var cursor = context.cursor;
    final List<ExternalDeclaration> declarations = new ArrayList<>();
    while (!cursor.atEndOfFile()) {
      // Remembered so the catch can tell a declaration that consumed tokens from one that failed
      // at its first token.
      final int before = cursor.position();
      try {
        // Attributes are read here, before the declaration, so that a bare [[...]] ; can be told
        // apart from attributes that start a declaration.
        final var attributes = context.attributes.parseSequence();
        // Attributes followed by a bare `;` form an attribute declaration.
        if (!attributes.isEmpty() && cursor.at(Punctuator.SEMICOLON)) {
          final var end = cursor.advance().span();
          declarations.add(
              new AttributeDeclaration(Spans.join(attributes.get(0).span(), end), attributes));
        } else {
          declarations.add(context.declarations.parseExternalDeclaration(attributes));
        }
      } catch (final ParseAbort abort) {
        // A declaration that failed part way is skipped to its end. A token that starts no
        // declaration at all is skipped alone, so that the declaration after it is still read.
        if (cursor.position() != before) {
          context.synchronizeToSemicolonOrBrace();
        }
        // Checked again after synchronizing, because synchronizing can stop in front of a } or the
        // end of file without consuming anything. Either way each failed pass consumes at least
        // one token, so the loop always ends.
        if (cursor.position() == before) {
          context.skipStrayToken();
        }
      }
    }
    // The loop has stopped at the end-of-file token, which supplies the unit's end.
    return new TranslationUnit(unitSpan(cursor.peek()), declarations);
  }

  /** The whole main file: from its start to its end-of-file token. */
  private static Span unitSpan(final Token endOfFile) {
    final var end = endOfFile.span();
    // A NONE end-of-file span gives a NONE unit span. Otherwise the span runs from offset 0 of
    // that source to the end of the end-of-file token.
    return end.isNone() ? Span.NONE : new Span(end.sourceId(), 0, end.end());
  }
}
