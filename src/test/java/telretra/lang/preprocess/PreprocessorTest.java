/*
 * Checks that the preprocessor includes a guarded header only once, expands object-like,
 * function-like, stringizing and pasting macros, evaluates #if expressions, and reports failing
 * directives with their diagnostic codes. Every test instance owns its own source manager,
 * collector and preprocessor. Its include resolver holds only util.h, so any other quoted include
 * is missing. Because the collector is per instance, diagnostics from one input never show up in
 * another test's assertions.
 */
package telretra.lang.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenConverter;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

class PreprocessorTest {

    /**
     * The UTIL_H guard makes the second include of this header add no tokens. NAME uses # to turn
     * its argument into a string literal, and JOIN uses ## to paste its two arguments into one
     * token.
     */
    private static final String HEADER = """
            #ifndef UTIL_H
            #define UTIL_H
            #define SIZE 4
            #define SQUARE(x) ((x) * (x))
            #define NAME(x) #x
            #define JOIN(a, b) a ## b
            #endif
            """;

    private final SourceManager sources = new SourceManager();
    private final DiagnosticCollector diagnostics = new DiagnosticCollector();
    /**
     * The preprocessor shares the sources and diagnostics fields with the test, so assertions read
     * the same collector that the preprocessor writes to.
     */
    private final Preprocessor preprocessor = new Preprocessor(sources,
            InMemoryIncludeResolver.ofHeaders(sources, Map.of("util.h", HEADER), List.of()),
            PreprocessorOptions.defaults(), diagnostics);

    private List<Token> preprocess(String text) {
        SourceFile main = sources.add("main.c", text);
        return preprocessor.preprocess(main);
    }

    /**
     * Each call builds a fresh PreprocessorTest, so it starts with an empty collector and a new
     * main.c. Reusing one instance would pile up the codes from earlier inputs.
     */
    private static List<DiagnosticCode> codes(String text) {
        var test = new PreprocessorTest();
        test.preprocess(text);
        return test.diagnostics.diagnostics().stream().map(Diagnostic::code).toList();
    }

    @Test
    void includesGuardedHeaderOnceAndExpandsItsMacros() {
        var tokens = preprocess("""
                #include "util.h"
                #include "util.h"
                #if SIZE * 2 == 8 && defined(SQUARE) && !defined UNDEFINED
                int JOIN(my, var) = SQUARE(SIZE);
                const char *s = NAME(hello   "world");
                #else
                int wrong;
                #endif
                """);

        // Traced: SIZE * 2 is 8, so the #if group is kept. SQUARE(SIZE) becomes ((4) * (4)),
        // keeping the body's parentheses. NAME turns the run of spaces into one space and escapes
        // the inner quotes. The trailing empty text is the end-of-file token.
        assertEquals(List.of("int", "myvar", "=", "(", "(", "4", ")", "*", "(", "4", ")", ")", ";",
                "const", "char", "*", "s", "=", "\"hello \\\"world\\\"\"", ";", ""),
                tokens.stream().map(Token::text).toList());
        // Lexed for the parser, the pasted name stays an identifier, the keyword and the macro's
        // number get their own kinds, and the stringized argument is a string literal.
        var kinds = tokens.stream().map(token -> TokenConverter.convert(token, diagnostics).kind()).toList();
        // Indexes 0, 1, 5 and 18 pick out int, myvar, the first 4 and the stringized literal in
        // the token list above.
        assertEquals(List.of(TokenKind.KEYWORD, TokenKind.IDENTIFIER, TokenKind.INTEGER_CONSTANT,
                TokenKind.STRING_LITERAL), List.of(kinds.get(0), kinds.get(1), kinds.get(5), kinds.get(18)));
        assertTrue(tokens.getLast().isEndOfFile());
        assertTrue(diagnostics.diagnostics().isEmpty(), diagnostics.diagnostics()::toString);
        // Both includes resolve; the guard keeps the second from adding anything.
        assertEquals(2, preprocessor.includes().size());
        assertEquals("util.h", preprocessor.includes().get(1).resolved().path());
        assertTrue(preprocessor.macroTable().lookup("SQUARE").orElseThrow().isFunctionLike());
        assertFalse(preprocessor.invocations().isEmpty());
    }

    @Test
    void reportsFailingDirectivesWithTheirCodes() {
        assertEquals(List.of(DiagnosticCode.INCLUDE_NOT_FOUND), codes("#include \"missing.h\"\n"));
        // An #error in a skipped group is not executed.
        assertEquals(List.of(DiagnosticCode.ERROR_DIRECTIVE),
                codes("#if 0\n#error skipped\n#else\n#error stop here\n#endif\n"));
        assertEquals(List.of(DiagnosticCode.MISPLACED_CONDITIONAL_DIRECTIVE), codes("int x;\n#endif\n"));
        assertEquals(List.of(DiagnosticCode.UNTERMINATED_CONDITIONAL_DIRECTIVE), codes("#ifdef X\nint x;\n"));
    }

    @Test
    void reportsMacroCalledWithWrongArgumentCount() {
        // PAIR declares two parameters but this call passes only one argument.
        var tokens = preprocess("#define PAIR(a, b) a + b\nint x = PAIR(1);\n");

        assertEquals(List.of(DiagnosticCode.MACRO_ARGUMENT_COUNT_MISMATCH),
                diagnostics.diagnostics().stream().map(Diagnostic::code).toList());
        // The invocation is left unexpanded.
        assertEquals(List.of("int", "x", "=", "PAIR", "(", "1", ")", ";", ""),
                tokens.stream().map(Token::text).toList());
    }
}
