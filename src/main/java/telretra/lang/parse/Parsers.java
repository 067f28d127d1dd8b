/*
 * Turns a source file into a syntax tree in two steps. tokenize runs the given preprocessor over
 * the file and passes each surviving preprocessing token through TokenConverter, and parse hands
 * that list to a new Parser. All three stages report into the one sink. The preprocessor keeps its
 * macros, includes and directives from the run.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenConverter;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.source.SourceFile;

/** Joins the preprocessor to the parser: translation phases 4, 7 and the parse itself. */
public final class Parsers {
  private Parsers() {}

  /**
   * Preprocesses {@code file} and converts its preprocessing tokens into the tokens the parser
   * reads, ending with the end-of-file token. Line breaks are dropped, and so are stray characters,
   * which the conversion has already reported.
   */
  public static List<Token> tokenize(
      final SourceFile file, final Preprocessor preprocessor, final DiagnosticSink sink) {
    final List<Token> tokens = new ArrayList<>();
    for (final var token : preprocessor.preprocess(file)) {
      // Newlines only delimit directives, which the preprocessor has already executed, so the
      // parser never receives them.
      if (token.kind() == TokenKind.NEWLINE) {
        continue;
      }
      final var converted = TokenConverter.convert(token, sink);
      // Conversion runs even for tokens that are then dropped, because convert is what reports a
      // stray character; the OTHER result is filtered out only afterwards.
      if (converted.kind() != TokenKind.OTHER) {
        tokens.add(converted);
      }
    }
    return tokens;
  }

  /** Preprocesses and parses {@code file} as a translation unit. */
  public static TranslationUnit parse(
      final SourceFile file, final Preprocessor preprocessor, final DiagnosticSink sink) {
    return new Parser(tokenize(file, preprocessor, sink), sink).parseTranslationUnit();
  }
}
