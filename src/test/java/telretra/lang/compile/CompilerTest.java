/*
 * Compiles small C programs with Compiler and runs them on VirtualMachine with the Libc table.
 * Each test compares console output and exit code, or the diagnostic codes a compilation yields.
 * compile turns a map of paths into source units and in-memory headers and builds one
 * CompilationRequest around main.c. run requires a Success, loads the program, runs it until it
 * halts and returns the output followed by "exit" and the exit code. The last test feeds a
 * rewriting function over the IR into Compiler.compile and checks the internal-error diagnostic it
 * causes.
 */
package telretra.lang.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Severity;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrModule;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

class CompilerTest {

    /** Compiles the {@code .c} files of {@code files} as units, {@code main.c} the main one; the others are headers. */
    private static CompilationResult compile(Map<String, String> files) {
        // Paths ending in .c become registered sources and compilation units, main.c among them.
        // Every other path is served as a header from memory through the include resolver.
        SourceManager sources = new SourceManager();
        Map<String, String> headers = new LinkedHashMap<>();
        List<SourceFile> units = new ArrayList<>();
        files.forEach((path, text) -> {
            if (path.endsWith(".c")) {
                units.add(sources.add(path, text));
            } else {
                headers.put(path, text);
            }
        });
        // main.c must be in the map, or orElseThrow fails before compiling.
        SourceFile main = sources.find("main.c").orElseThrow();
        CompilationRequest request = CompilationRequest.of(main, sources, CompilerOptions.defaults())
                .withIncludes(StandardHeaders.withWorkspace(sources,
                        InMemoryIncludeResolver.ofHeaders(sources, headers, List.of())))
                .withUnits(units);
        return Compiler.compile(request);
    }

    /** Compiles one main.c, runs it to its end and returns its output and exit status. */
    private static String run(Map<String, String> files) {
        CompilationResult result = compile(files);
        // On failure the diagnostics become the assertion message.
        CompilationResult.Success success = assertInstanceOf(CompilationResult.Success.class, result,
                () -> result.diagnostics().toString());
        VirtualMachine vm = VirtualMachine.load(success.program(), Libc.table(), VmOptions.defaults()).orThrow();
        // The run must end HALTED within the limit passed to run. Otherwise the VM's fault, shown
        // even when null, explains why.
        assertEquals(VmStatus.HALTED, vm.run(10_000_000), () -> String.valueOf(vm.fault()));
        // The console output and "exit" are joined with no separator, so each expected string ends
        // its last printed line with a line feed.
        return vm.consoleOutput() + "exit " + vm.exitCode();
    }

    private static String run(String main) {
        return run(Map.of("main.c", main));
    }

    private static List<DiagnosticCode> codes(CompilationResult result) {
        return result.diagnostics().stream().map(Diagnostic::code).toList();
    }

    @Test
    void compilesAndRunsAProgramWithAHeader() {
        String header = """
                #pragma once
                struct point { int x; int y; };
                int manhattan(const struct point *p);
                long factorial(int n);
                """;
        String main = """
                #include <stdio.h>
                #include "shapes.h"
                int manhattan(const struct point *p) {
                    return (p->x < 0 ? -p->x : p->x) + (p->y < 0 ? -p->y : p->y);
                }
                long factorial(int n) { return n <= 1 ? 1 : n * factorial(n - 1); }
                int main(void) {
                    struct point points[3] = {{1, 2}, {-3, 4}, {5, -6}};
                    int total = 0;
                    for (int i = 0; i < 3; i++) {
                        struct point *p = &points[i];
                        total += manhattan(p);
                        printf("(%d, %d)\\n", p->x, p->y);
                    }
                    printf("total %d, 10! = %ld\\n", total, factorial(10));
                    return total % 8;
                }
                """;
        // The Manhattan distances are 3, 7 and 11, totalling 21. 21 % 8 is 5, the exit code, and
        // 10! is 3628800.
        assertEquals("(1, 2)\n(-3, 4)\n(5, -6)\ntotal 21, 10! = 3628800\nexit 5",
                run(Map.of("main.c", main, "shapes.h", header)));
    }

    @Test
    void appliesIntegerPromotionsAndConversions() {
        // c + c promotes to int, giving 400 rather than wrapping. s converts to unsigned as
        // 4294967295, so s < u compares 4294967295 < 4294967295 and gives 0. 70000 narrowed to
        // short is 70000 - 65536 = 4464. The L suffix keeps 2147483648 in long. (unsigned char)
        // 300 is 44. Division truncates toward zero, so -7 / 2 is -3 and -7 % 2 is -1. 7 / 2 is
        // integer 3, printed as 3.0. 2.5f * 3 is 7.5, cast to 7.
        assertEquals("400 4294967295 0 4464 2147483648 44 -3 -1 3.0 7\nexit 0", run("""
                #include <stdio.h>
                int main(void) {
                    unsigned char c = 200;
                    signed char s = -1;
                    unsigned u = s;
                    short narrowed = 70000;
                    long wide = 2147483647L + 1;
                    double half = 7 / 2;
                    float f = 2.5f;
                    printf("%d %u %d %d %ld %u %d %d %.1f %d\\n", c + c, u, s < u, narrowed, wide,
                           (unsigned char) (c + 100), -7 / 2, -7 % 2, half, (int) (f * 3));
                    return 0;
                }
                """));
    }

    @Test
    void shortCircuitsAndFallsThroughSwitchCases() {
        // Only c evaluates bump, so calls is 1. classify(1) falls from case 1 into case 2 and
        // gives 1 + 10 = 11. classify(3) falls into default and gives 100 + 1000 = 1100.
        // classify(9) takes only default, giving 1000.
        assertEquals("0 1 1 calls=1\n11 10 1100 1000\nexit 0", run("""
                #include <stdio.h>
                int calls;
                int bump(void) { calls++; return 1; }
                int classify(int n) {
                    int r = 0;
                    switch (n) {
                    case 1: r += 1;
                    case 2: r += 10; break;
                    case 3: r += 100;
                    default: r += 1000;
                    }
                    return r;
                }
                int main(void) {
                    int a = 0 && bump();
                    int b = 1 || bump();
                    int c = 1 && bump();
                    printf("%d %d %d calls=%d\\n", a, b, c, calls);
                    printf("%d %d %d %d\\n", classify(1), classify(2), classify(3), classify(9));
                    return 0;
                }
                """));
    }

    @Test
    void initialisesArraysStructsAndAddressesAndStepsPointers() {
        // Omitted elements are zero, so values[4] and pairs[1].tag are 0. After .w the next
        // initialisers fill h = 3 and depth = 4, leaving id at 0. After .a the union's next member
        // a2 takes 6. last - first is 3 elements, not bytes.
        assertEquals("1 3 0 2 3\na 10 c 30 0\n0 2 3 4 5 6\n30 3 30\nhi 42\nexit 0", run("""
                #include <stdio.h>
                int values[5] = {1, 2, 3};
                int *second = &values[1];
                struct pair { char tag; long value; } pairs[] = {{'a', 10}, [2] = {'c', 30}};
                const char *greeting = "hi";
                static int twice(int x) { return 2 * x; }
                int (*op)(int) = twice;
                struct box { int id; struct { int w; int h; }; int depth; } box = {.w = 2, 3, 4};
                union pick { struct { int a; int a2; }; struct { int b; int b2; }; } pick = {.a = 5, 6};
                int main(void) {
                    printf("%d %d %d %d %d\\n", values[0], values[2], values[4], *second, second[1]);
                    printf("%c %ld %c %ld %d\\n", pairs[0].tag, pairs[0].value, pairs[2].tag, pairs[2].value,
                           pairs[1].tag);
                    printf("%d %d %d %d %d %d\\n", box.id, box.w, box.h, box.depth, pick.a, pick.a2);
                    int local[4] = {10, 20, 30, 40};
                    int *last = local + 3;
                    int *first = &local[0];
                    printf("%d %ld %d\\n", *(last - 1), last - first, *(first + 2));
                    printf("%s %d\\n", greeting, op(21));
                    return 0;
                }
                """));
    }

    @Test
    void linksUnitsAndReportsUndefinedAndDuplicateFunctions() {
        // counter is declared extern in the header and defined only in util.c, so main reads the
        // other unit's variable.
        String header = "int square(int x);\nextern int counter;\n";
        String util = """
                #include "util.h"
                int counter = 5;
                int square(int x) { counter++; return x * x; }
                """;
        String main = """
                #include <stdio.h>
                #include "util.h"
                int main(void) {
                    int (*f)(int) = square;
                    printf("%d %d %d\\n", square(7), f(3), counter);
                    return 0;
                }
                """;
        // square(7) bumps counter to 6 and f(3) bumps it to 7. The expected 7 needs the arguments
        // evaluated left to right; reading counter first would print 5.
        assertEquals("49 9 7\nexit 0", run(Map.of("main.c", main, "util.c", util, "util.h", header)));

        // A function that is declared and called but defined in no unit yields exactly one
        // diagnostic.
        CompilationResult undefined = compile(Map.of("main.c", "int missing(int);\nint main(void) { return missing(2); }\n"));
        assertInstanceOf(CompilationResult.Failure.class, undefined);
        assertEquals(List.of(DiagnosticCode.UNDEFINED_STATIC_FUNCTION), codes(undefined));

        // Defining twice in two units yields exactly one diagnostic, and compilation fails.
        CompilationResult duplicate = compile(Map.of(
                "main.c", "int twice(int x) { return 2 * x; }\nint main(void) { return twice(1); }\n",
                "other.c", "int twice(int x) { return x + x; }\n"));
        assertInstanceOf(CompilationResult.Failure.class, duplicate);
        assertEquals(List.of(DiagnosticCode.MULTIPLE_DEFINITION), codes(duplicate));
    }

    @Test
    void warnsOfAReadOfAnUninitialisedLocal() {
        // total is read by += before any assignment, while set is initialised. So exactly one
        // warning, naming total, appears, and compilation still succeeds.
        CompilationResult result = compile(Map.of("main.c", """
                int main(void) {
                    int total;
                    int set = 1;
                    total += set;
                    return set;
                }
                """));
        CompilationResult.Success success = assertInstanceOf(CompilationResult.Success.class, result);
        assertEquals(List.of(DiagnosticCode.UNINITIALIZED_READ), codes(success));
        assertEquals(Severity.WARNING, success.diagnostics().getFirst().severity());
        assertTrue(success.diagnostics().getFirst().arguments().containsValue("total"));
    }

    @Test
    void reportsAMisnumberedBlockAsAnInternalError() {
        SourceManager sources = new SourceManager();
        SourceFile main = sources.add("main.c", "int main(void) { int i = 0; while (i < 3) i++; return i; }\n");
        // The second argument is a function over the IR module the compiler built. Its returned
        // module is what the compiler goes on with.
        CompilationResult result = Compiler.compile(CompilationRequest.of(main, sources, CompilerOptions.defaults()), ir -> {
            List<IrFunction> functions = new ArrayList<>();
            for (IrFunction f : ir.functions()) {
                List<IrBlock> blocks = new ArrayList<>(f.blocks());
                // The first block of every function is renumbered 99, keeping its instructions and
                // terminator.
                blocks.set(0, new IrBlock(99, blocks.getFirst().instructions(), blocks.getFirst().terminator()));
                // Every other field of the function is carried over unchanged, so the block number
                // is the only change.
                functions.add(new IrFunction(f.index(), f.name(), f.signature(), f.parameterTypes(), f.temporaryBase(),
                        f.registerCount(), f.locals(), f.frameBytes(), f.registerNames(), blocks, f.span(), f.linkage()));
            }
            return new IrModule(ir.globals(), ir.strings(), ir.syscalls(), functions, ir.entryFunction(), ir.sourcePaths());
        });
        // The bad numbering becomes one internal-error diagnostic, not an exception, and its
        // message names both the number and the position.
        assertEquals(List.of(DiagnosticCode.INTERNAL_COMPILER_ERROR), codes(result));
        assertTrue(String.valueOf(result.diagnostics().getFirst().arguments().get("message"))
                .endsWith("block numbered 99 at position 0"), () -> result.diagnostics().toString());
    }
}
