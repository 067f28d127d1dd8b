/*
 * Compiles one translation unit that includes every standard header and the three project headers,
 * followed by a program that uses their macros, types, variadic support and bot/world calls. The
 * text goes through the preprocessor, parser and semantic analyzer, and no diagnostic at all is
 * allowed. The function prototypes declared in the standard headers are then compared with the
 * libc syscall table: every declared function must be bound, and every binding declared, with the
 * same argument count.
 */
package telretra.lang.libc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;
import telretra.lang.types.FunctionType;
import telretra.lang.vm.SyscallTable;

/** The shipped headers compile together, and the libc they declare is the libc the table binds. */
class StandardHeadersTest {

    /**
     * These headers live under the telretra/ prefix: they must compile with the rest but are left
     * out of the libc comparison.
     */
    private static final List<String> PROJECT_HEADERS = List.of("telretra/bot.h", "telretra/world.h", "telretra/blocks.h");

    /**
     * Inside the text block `\\n` becomes the C escape `\n`, so the format string stays on one
     * source line.
     */
    private static final String PROGRAM = """
            static int sum(int count, ...) {
                va_list ap;
                va_start(ap, count);
                int total = 0;
                for (int i = 0; i < count; i++) total += va_arg(ap, int);
                va_end(ap);
                return total;
            }
            struct pair { char tag; long value; };
            int main(void) {
                static_assert(offsetof(struct pair, value) == 8 && INT_MAX == 2147483647);
                errno = 0;
                assert(sum(2, 1, 2) == 3);
                fprintf(stderr, "%d %s\\n", INT_MIN, NULL);
                pos_t here = bot_position();
                if (world_block_at(0, 1, 0) == BLOCK_STONE && bot_facing() == DIR_NORTH) bot_dig();
                return here.x == 0 ? EXIT_SUCCESS : EXIT_FAILURE;
            }
            """;

    @Test
    void headersCompileTogetherAndDeclareExactlyTheBoundLibc() {
        StringBuilder text = new StringBuilder();
        for (String name : StandardHeaders.NAMES) {
            text.append("#include <").append(name).append(">\n");
        }
        for (String name : PROJECT_HEADERS) {
            // A missing project header fails here by name rather than as an include diagnostic
            // later.
            assertTrue(StandardHeaders.exists(name), name);
            text.append("#include <").append(name).append(">\n");
        }
        SourceManager sources = new SourceManager();
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        // The includes come before PROGRAM so everything it uses is declared first.
        SourceFile main = sources.add("main.c", text + PROGRAM);
        Preprocessor preprocessor = new Preprocessor(sources, new StandardHeaders(sources),
                PreprocessorOptions.defaults(), diagnostics);
        // The parser pulls its tokens through this preprocessor, which resolves the `<...>`
        // includes from StandardHeaders.
        TranslationUnit unit = Parsers.parse(main, preprocessor, diagnostics);
        SemanticModel model = SemanticAnalyzer.analyze(unit, new DataLayout(), diagnostics);
        assertEquals(List.of(), diagnostics.diagnostics());

        // Each standard-header prototype names a bound syscall with the argument count a call
        // passes it: its parameters, plus the count and slot area of variadic arguments.
        Map<String, Integer> declared = new TreeMap<>();
        for (FunctionSymbol function : model.functionDeclarations()) {
            String path = sources.get(function.span().sourceId()).path();
            // Only prototypes in standard headers count: project headers and the internal
            // unreachable helper are excluded.
            if (path.startsWith(StandardHeaders.PATH_PREFIX) && !path.startsWith(StandardHeaders.PATH_PREFIX + "telretra/")
                    && !function.name().equals("__telretra_unreachable")) {
                FunctionType type = function.type();
                // A variadic prototype counts two extra arguments. For example, printf with its
                // one format parameter gives 3, which matches a call passing the format, the count
                // and the slot area.
                declared.put(function.name(), type.parameters().size() + (type.isVariadic() ? 2 : 0));
            }
        }
        Map<String, Integer> bound = new TreeMap<>();
        for (SyscallTable.SyscallBinding binding : Libc.table().bindings()) {
            bound.put(binding.descriptor().name(), binding.descriptor().argumentCount());
        }
        // TreeMap equality checks names and counts both ways, and a mismatch prints both maps in
        // sorted order.
        assertEquals(bound, declared);
    }
}
