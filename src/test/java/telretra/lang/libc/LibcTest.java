package telretra.lang.libc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.SyscallImport;
import telretra.lang.bytecode.TestPrograms;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.InvokeResult;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

/** libc as a program calls it: hand-assembled syscalls on the VM, with arguments placed in its memory. */
class LibcTest {

    private static final long BUDGET = 100_000;

    private static SyscallImport importOf(String name) {
        SyscallDescriptor descriptor = Libc.table().find(name).descriptor();
        return new SyscallImport(name, descriptor.signature(), descriptor.argumentCount(), descriptor.cost());
    }

    private static VirtualMachine load(List<String> imports, FunctionAssembler function) {
        FunctionAssembler main = TestPrograms.function(0, "main", 0, 1).constI32(0, 0).ret(0);
        return VirtualMachine.load(TestPrograms.program(imports.stream().map(LibcTest::importOf).toList(), main, function),
                Libc.table(), VmOptions.defaults()).orThrow();
    }

    /** A machine whose function "call" hands its parameters to the named function and returns its result. */
    private static VirtualMachine caller(String name) {
        int arguments = Libc.table().find(name).descriptor().argumentCount();
        return load(List.of(name), TestPrograms.function(1, "call", arguments, arguments + 1)
                .syscall(0, 0, arguments).ret(arguments));
    }

    private static long call(String name, Function<VirtualMachine, long[]> arguments) {
        VirtualMachine vm = caller(name);
        return returned(vm.invoke("call", BUDGET, arguments.apply(vm)));
    }

    private static long returned(InvokeResult result) {
        return assertInstanceOf(InvokeResult.Returned.class, result).value();
    }

    private static long string(VirtualMachine vm, String text) {
        return vm.allocateArgument((text + "\0").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A variadic slot area: one little-endian 8-byte slot per value. */
    private static long slots(VirtualMachine vm, long... values) {
        ByteBuffer area = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            area.putLong(value);
        }
        return vm.allocateArgument(area.array());
    }

    private static String read(VirtualMachine vm, long address) {
        StringBuilder text = new StringBuilder();
        for (int at = (int) address; vm.memory().getByte(at) != 0; at++) {
            text.append((char) (vm.memory().getByte(at) & 0xFF));
        }
        return text.toString();
    }

    private static long bits(double value) {
        return Double.doubleToRawLongBits(value);
    }

    @Test
    void printfFormatsEveryConversionAndSnprintfTruncates() {
        VirtualMachine vm = caller("printf");
        String expected = " 3.14|42  |ff|hi|z|%|0xff|010|3.|1.000000e+00|-inf|nan\n";
        long format = string(vm, "%5.2f|%-4d|%x|%s|%c|%%|%#x|%#o|%#.0f|%e|%f|%f\n");
        long arguments = slots(vm, bits(3.14159), 42, 255, string(vm, "hi"), 'z', 255, 8, bits(3.0), bits(1.0),
                bits(Double.NEGATIVE_INFINITY), bits(Double.NaN));
        assertEquals(expected.length(), returned(vm.invoke("call", BUDGET, format, 12, arguments)));
        assertEquals(expected, vm.consoleOutput());

        // snprintf keeps n - 1 bytes and a terminator, and returns the length it would have written.
        VirtualMachine buffer = caller("snprintf");
        long target = buffer.allocateArgument(new byte[8]);
        long written = returned(buffer.invoke("call", BUDGET, target, 4, string(buffer, "%d-%s"), 2,
                slots(buffer, 12345, string(buffer, "ab"))));
        assertEquals(8, written);
        assertEquals("123", read(buffer, target));

        // A conversion without its argument stops the program.
        VirtualMachine missing = caller("printf");
        InvokeResult result = missing.invoke("call", BUDGET, string(missing, "%d %d"), 1, slots(missing, 7));
        assertEquals(DiagnosticCode.VA_ARG_EXHAUSTED, assertInstanceOf(InvokeResult.Faulted.class, result).fault().code());

        // A formatted result reads its bytes as text.
        assertEquals("Formatted[bytes=3 ok, length=4]",
                new CFormatter.Result.Formatted("3 ok".getBytes(StandardCharsets.UTF_8), 4).toString());
    }

    @Test
    void stringsCompareAsUnsignedBytesAndMemmoveHandlesOverlap() {
        assertTrue(call("strcmp", vm -> new long[] {string(vm, "abc"), string(vm, "abd")}) < 0);
        assertTrue(call("strcmp", vm -> new long[] {string(vm, "ab"), string(vm, "abc")}) < 0);
        assertTrue(call("strcmp", vm -> new long[] {string(vm, "\u00ff"), string(vm, "a")}) > 0);
        assertEquals(0, call("strcmp", vm -> new long[] {string(vm, ""), string(vm, "")}));
        assertEquals(0, call("strncmp", vm -> new long[] {string(vm, "abcX"), string(vm, "abcY"), 3}));

        long[] haystack = new long[1];
        long found = call("strstr", vm -> new long[] {haystack[0] = string(vm, "aaab"), string(vm, "aab")});
        assertEquals(haystack[0] + 1, found);
        found = call("strstr", vm -> new long[] {haystack[0] = string(vm, "abc"), string(vm, "")});
        assertEquals(haystack[0], found);
        assertEquals(0, call("strstr", vm -> new long[] {string(vm, "abc"), string(vm, "abcd")}));

        VirtualMachine vm = caller("memmove");
        long text = string(vm, "abcdef");
        assertEquals(text + 1, returned(vm.invoke("call", BUDGET, text + 1, text, 4)));
        assertEquals("aabcdf", read(vm, text));
        vm = caller("memmove");
        text = string(vm, "abcdef");
        vm.invoke("call", BUDGET, text, text + 2, 4);
        assertEquals("cdefef", read(vm, text));
    }

    @Test
    void heapReallocatesAndReportsADoubleFree() {
        // p = malloc(size); q = realloc(p, 64); free(q); free(q);
        FunctionAssembler twice = TestPrograms.function(1, "call", 1, 6)
                .syscall(0, 0, 1)
                .constI64(2, 64).syscall(1, 1, 3)
                .syscall(2, 3, 5).syscall(2, 3, 5).ret(3);
        VirtualMachine vm = load(List.of("malloc", "realloc", "free"), twice);
        Diagnostic fault = assertInstanceOf(InvokeResult.Faulted.class, vm.invoke("call", BUDGET, 16)).fault();
        assertEquals(DiagnosticCode.USE_AFTER_FREE, fault.code());
        assertEquals("freed_here", fault.notes().getLast().name());
        assertTrue(vm.memory().liveBlocks().isEmpty());

        // free(p + 4): a pointer into a block is no block.
        FunctionAssembler inside = TestPrograms.function(1, "call", 1, 4)
                .syscall(0, 0, 1).constI64(2, 4).emit(Opcode.ADD_I64, 2, 1, 2).syscall(1, 2, 3).ret(3);
        vm = load(List.of("malloc", "free"), inside);
        fault = assertInstanceOf(InvokeResult.Faulted.class, vm.invoke("call", BUDGET, 16)).fault();
        assertEquals(DiagnosticCode.INVALID_ADDRESS, fault.code());

        // A request the heap cannot hold gives a null pointer; calloc hands out zeroed memory.
        assertEquals(0, call("malloc", machine -> new long[] {-1L}));
        VirtualMachine zeroed = caller("calloc");
        long block = returned(zeroed.invoke("call", BUDGET, 4, 4));
        assertNotEquals(0, block);
        assertEquals(0L, zeroed.memory().getLong((int) block) | zeroed.memory().getLong((int) block + 8));
    }

    @Test
    void atoiReadsTheLeadingNumberAndCtypeTakesEof() {
        assertEquals(-42, call("atoi", vm -> new long[] {string(vm, " \t-42abc")}));
        assertEquals(0, call("atoi", vm -> new long[] {string(vm, "x1")}));

        assertEquals(0, call("isdigit", vm -> new long[] {Stdio.EOF}));
        assertEquals(0, call("isspace", vm -> new long[] {Stdio.EOF}));
        assertEquals(0, call("isalpha", vm -> new long[] {Stdio.EOF}));
        assertEquals(Stdio.EOF, call("toupper", vm -> new long[] {Stdio.EOF}));
        assertEquals('A', call("toupper", vm -> new long[] {'a'}));
        assertEquals('z', call("tolower", vm -> new long[] {'Z'}));
        assertNotEquals(0, call("isspace", vm -> new long[] {'\u000b'}));
    }

    @Test
    void scanfWaitsForStdinLinesAndReturnsEofWhenTheReadEnds() {
        VirtualMachine vm = caller("scanf");
        long number = vm.allocateArgument(new byte[4]);
        long word = vm.allocateArgument(new byte[8]);
        long format = string(vm, "%d %5s");
        long arguments = slots(vm, number, word);
        InvokeResult waiting = vm.invoke("call", BUDGET, format, 2, arguments);
        assertEquals(VmStatus.SUSPENDED, assertInstanceOf(InvokeResult.Stopped.class, waiting).status());

        // The number alone is not enough: the call waits again without consuming it.
        Stdin.deliver(vm, "  42");
        vm.retry();
        assertEquals(VmStatus.SUSPENDED, vm.run(BUDGET));
        Stdin.deliver(vm, "robots");
        vm.retry();
        assertEquals(VmStatus.HALTED, vm.run(BUDGET));
        assertEquals(2, returned(vm.invokeResult()));
        assertEquals(42, vm.memory().getInt((int) number));
        assertEquals("robot", read(vm, word));

        // An ended read gives EOF before any assignment, and a mismatch gives the count so far.
        VirtualMachine ended = caller("scanf");
        long target = ended.allocateArgument(new byte[4]);
        ended.invoke("call", BUDGET, string(ended, "%d"), 1, slots(ended, target));
        Stdin.endRead(ended);
        ended.retry();
        ended.run(BUDGET);
        assertEquals(Stdio.EOF, returned(ended.invokeResult()));

        VirtualMachine letters = caller("scanf");
        target = letters.allocateArgument(new byte[4]);
        Stdin.deliver(letters, "abc");
        assertEquals(0, returned(letters.invoke("call", BUDGET, string(letters, "%d"), 1, slots(letters, target))));
    }
}
