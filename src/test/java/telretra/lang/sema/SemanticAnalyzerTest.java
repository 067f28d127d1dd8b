/*
 * Tests semantic analysis by taking C source through preprocessing, parsing and analysis, adding
 * the printf format check when analysis reported no errors, and then asserting on the codes,
 * arguments and notes of the diagnostics that come out. Each call to analyze builds its own
 * collector, source manager and preprocessor, so no state carries from one test to the next. The
 * one header served is an in-memory stdio.h that declares only printf. The only helper demands
 * exactly one diagnostic of a given code and hands it back for closer checks.
 */
package telretra.lang.sema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;

class SemanticAnalyzerTest {

  /** A stdio.h at the path the compiler gives the standard header, declaring what the tests call. */
  private static final String STDIO = "int printf(const char *restrict format, ...);\n";

  /**
   * Preprocesses, parses and analyses {@code text} as the editor's file analysis does, running the
   * format check only when nothing before it reported an error; the parse must be clean.
   */
  private static List<Diagnostic> analyze(final String text) {
    final var diagnostics = new DiagnosticCollector();
    final var sources = new SourceManager();
    final SourceFile stdio = sources.add(StandardHeaders.pathOf("stdio.h"), STDIO);
    // Only a request for "stdio.h" resolves; every other include name gives an empty result.
    final IncludeResolver headers =
        request -> request.name().equals("stdio.h") ? Optional.of(stdio) : Optional.empty();
    final var preprocessor =
        new Preprocessor(sources, headers, PreprocessorOptions.defaults(), diagnostics);
    // The include line goes in front of each test body so that printf is always declared.
    final var unit = Parsers.parse(sources.add("main.c", "#include <stdio.h>\n" + text), preprocessor, diagnostics);
    // Any preprocessor or parser diagnostic fails the test here, so the assertions that follow see
    // only what analysis and the format check report.
    assertEquals(List.of(), diagnostics.diagnostics(), "parse");
    final SemanticModel model = SemanticAnalyzer.analyze(unit, new DataLayout(), diagnostics);
    // A test that expects a format diagnostic must be otherwise free of errors, or the format
    // check never runs.
    if (!diagnostics.hasErrors()) {
      FormatCheck.check(model, sources, diagnostics);
    }
    return diagnostics.diagnostics();
  }

  private static Diagnostic only(final List<Diagnostic> diagnostics, final DiagnosticCode code) {
    final var found = diagnostics.stream().filter(d -> d.code() == code).toList();
    // The message supplier lists every diagnostic, and it is built only when the count is not
    // exactly one.
    assertEquals(1, found.size(), () -> code + " in " + diagnostics);
    return found.getFirst();
  }

  @Test
  void wellFormedProgramHasNoDiagnostics() {
    assertEquals(List.of(), analyze("""
        struct point { int x; int y; };
        static int twice(int value) { return value * 2; }
        int main(void) {
          struct point p = { 1, 2 };
          int total = 0;
          for (int i = 0; i < 3; i++) {
            switch (i) {
            case 0: total += twice(p.x); break;
            case 1: total += p.y; break;
            default: continue;
            }
          }
          if (total > 1) goto done;
          total = -1;
        done:
          printf("%d %s\\n", total, "points");
          return 0;
        }
        """));
  }

  @Test
  void undeclaredIdentifierSuggestsTheClosestName() {
    // "cuont" is "count" with two letters swapped, so the analyzer offers "count" and adds a note
    // that points at its declaration.
    var undeclared = only(analyze("int main(void) { int count = 0; return cuont + count; }\n"),
        DiagnosticCode.UNDECLARED_IDENTIFIER);
    assertEquals("cuont", undeclared.arguments().get("name"));
    assertEquals("count", undeclared.arguments().get("similar"));
    assertEquals("similar_declared_here", undeclared.notes().getFirst().name());

    // Nothing close enough is suggested.
    undeclared = only(analyze("int main(void) { int count = 0; return velocity + count; }\n"),
        DiagnosticCode.UNDECLARED_IDENTIFIER);
    assertTrue(undeclared.notes().isEmpty());
  }

  @Test
  void incompatibleAssignmentsAndArgumentsAreTypeMismatches() {
    var diagnostics = analyze("""
        struct s { int a; };
        void take(int *p) { (void) p; }
        int main(void) {
          struct s v = { 0 };
          int x = 0;
          x = v;
          take(3.5);
          return x;
        }
        """);
    var mismatches = diagnostics.stream().filter(d -> d.code() == DiagnosticCode.TYPE_MISMATCH).toList();
    // Mismatches come in source order: the assignment x = v first, then the call take(3.5).
    assertEquals(2, mismatches.size(), diagnostics::toString);
    assertEquals("int", mismatches.get(0).arguments().get("expected"));
    assertEquals("struct s", mismatches.get(0).arguments().get("actual"));
    assertEquals("int *", mismatches.get(1).arguments().get("expected"));
    assertEquals("double", mismatches.get(1).arguments().get("actual"));
    // The double passed to take is reported with index 1, so argument positions count from one.
    assertEquals(1, mismatches.get(1).arguments().get("index"));
  }

  @Test
  void callWithWrongArgumentCount() {
    var mismatch = only(analyze("""
        int add(int a, int b) { return a + b; }
        int main(void) { return add(1); }
        """), DiagnosticCode.ARGUMENT_COUNT_MISMATCH);
    assertEquals("add", mismatch.arguments().get("name"));
    assertEquals(2, mismatch.arguments().get("expected"));
    assertEquals(1, mismatch.arguments().get("actual"));
  }

  @Test
  void printfFormatMustMatchItsArguments() {
    // The %d conversion expects int, but it gets a string literal, which is reported as char *.
    var wrongType = only(analyze("int main(void) { printf(\"%d\\n\", \"text\"); return 0; }\n"),
        DiagnosticCode.FORMAT_ARGUMENT_MISMATCH);
    assertEquals("type", wrongType.arguments().get("reason"));
    assertEquals("int", wrongType.arguments().get("expected"));
    assertEquals("char *", wrongType.arguments().get("actual"));

    // The format has two conversions and the call passes one argument, so the unmatched %f is
    // reported as too_few, naming its expected type, double.
    var tooFew = only(analyze("int main(void) { printf(\"%d %f\\n\", 1); return 0; }\n"),
        DiagnosticCode.FORMAT_ARGUMENT_MISMATCH);
    assertEquals("too_few", tooFew.arguments().get("reason"));
    assertEquals("double", tooFew.arguments().get("expected"));
  }

  @Test
  void jumpsAndLabelsAreChecked() {
    // The body holds one fault of each kind: a break outside any loop or switch, a repeated case
    // 1, and a goto to finish while the label is spelled fnish.
    var diagnostics = analyze("""
        int main(void) {
          int x = 1;
          break;
          switch (x) {
          case 1: x = 2; break;
          case 1: x = 3; break;
          }
          goto finish;
          return x;
        fnish:
          return 0;
        }
        """);
    assertEquals("break", only(diagnostics, DiagnosticCode.JUMP_OUTSIDE_LOOP).arguments().get("keyword"));
    var duplicate = only(diagnostics, DiagnosticCode.DUPLICATE_CASE_LABEL);
    assertEquals("1", duplicate.arguments().get("value"));
    assertEquals("previous_case", duplicate.notes().getFirst().name());
    var undefined = only(diagnostics, DiagnosticCode.UNDEFINED_LABEL);
    assertEquals("finish", undefined.arguments().get("name"));
    // The closest defined label is offered for an undefined one, in the same way as for
    // identifiers.
    assertEquals("fnish", undefined.arguments().get("similar"));
  }

  @Test
  void enumeratorAboveLongKeepsItsUnsignedValue() {
    // The value is too large for long, so the static assertion passes without diagnostics only if
    // ALL stays positive and takes 8 bytes, which is the size of unsigned long under the default
    // DataLayout.
    assertEquals(List.of(), analyze("""
        enum mask { NONE = 0, ALL = 0xFFFFFFFFFFFFFFFFUL };
        _Static_assert(ALL > 0 && sizeof(ALL) == 8, "ALL is unsigned long");
        """));
  }
}
