/*
 * Implements the C stdio calls of the VM as syscall handlers registered by bind. All output goes
 * through write, which appends to the shared console and records in host state, under STDERR_KEY,
 * which console byte ranges came from stderr. The printf family formats through CFormatter and
 * then writes to the console or to a guest buffer. scanf first checks every conversion and takes
 * its destination pointer, then matches the format against a Stdin reader while collecting pending
 * Store records. It commits the reader and applies those stores only after a match that did not
 * suspend, so a suspended call leaves input and guest memory untouched.
 */
package telretra.lang.libc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;

/**
 * C standard I/O over the shared console: character and string output to stdout and stderr,
 * the {@code printf} family, and {@code getchar}/{@code scanf} reading stdin, which suspend
 * until enough input or EOF is available.
 */
public final class Stdio {

    /**
     * Stream handles are plain guest values: checkStream accepts only this value and STDERR as
     * open FILE pointers.
     */
    static final long STDOUT = 1L;

    static final long STDERR = 2L;

    /**
     * Returned by getchar at end of input and by scanf when input fails before any assignment.
     */
    static final int EOF = -1;

    /**
     * Host-state key whose value is the packed list of stderr console ranges that appendRange
     * builds and stderrRanges decodes.
     */
    public static final String STDERR_KEY = "libc.stderr";

    /**
     * Internal sentinel for "wait for more input". It can never equal an assignment count or EOF,
     * so it passes through match and the convert methods without clashing with either.
     */
    private static final int SUSPEND = Integer.MIN_VALUE;

    /**
     * Returned by a convert method after it queues one store. It is distinct from SUSPEND, EOF and
     * every count, so match can tell a completed conversion from a result to return.
     */
    private static final int CONVERTED = Integer.MIN_VALUE + 1;

    private Stdio() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("putchar", 1, 2, "int putchar(int c)", Stdio::putchar);
        builder.bind("puts", 1, 2, "int puts(const char *s)", Stdio::puts);
        // fputc and putc share one handler; the lambda only supplies the name used in the
        // invalid-stream fault.
        builder.bind("fputc", 2, 2, "int fputc(int c, FILE *stream)", c -> fputc(c, "fputc"));
        builder.bind("putc", 2, 2, "int putc(int c, FILE *stream)", c -> fputc(c, "putc"));
        builder.bind("fputs", 2, 2, "int fputs(const char *s, FILE *stream)", Stdio::fputs);
        builder.bind("printf", 3, 8, "int printf(const char *format, ...)", Stdio::printf);
        builder.bind("fprintf", 4, 8, "int fprintf(FILE *stream, const char *format, ...)", Stdio::fprintf);
        builder.bind("sprintf", 4, 8, "int sprintf(char *s, const char *format, ...)", Stdio::sprintf);
        builder.bind("snprintf", 5, 8, "int snprintf(char *s, size_t n, const char *format, ...)", Stdio::snprintf);
        builder.bind("vprintf", 2, 8, "int vprintf(const char *format, va_list arg)", Stdio::vprintf);
        builder.bind("vfprintf", 3, 8, "int vfprintf(FILE *stream, const char *format, va_list arg)", Stdio::vfprintf);
        builder.bind("vsprintf", 3, 8, "int vsprintf(char *s, const char *format, va_list arg)", Stdio::vsprintf);
        builder.bind("vsnprintf", 4, 8, "int vsnprintf(char *s, size_t n, const char *format, va_list arg)", Stdio::vsnprintf);
        // getchar and scanf, the only handlers here that can call context.suspend, are bound
        // through an explicit SyscallDescriptor with a true flag.
        builder.bind(new SyscallDescriptor("getchar", 0, 1, "int getchar(void)", true), Stdio::getchar);
        builder.bind(new SyscallDescriptor("scanf", 3, 4, "int scanf(const char *format, ...)", true), Stdio::scanf);
        builder.bind("fflush", 1, 1, "int fflush(FILE *stream)", Stdio::fflush);
    }

    /** Writes to one open stream. Console offsets tell stderr ranges so a stream-aware embedder gets the split. */
    static void write(SyscallContext context, long stream, byte[] bytes, int offset, int length) {
        // Measuring the console before and after records only the bytes it actually grew by, so a
        // write that adds nothing records no stderr range.
        int start = context.consoleLength();
        context.writeConsole(bytes, offset, length);
        int end = context.consoleLength();
        if (stream == STDERR && end > start) {
            context.hostState(STDERR_KEY, appendRange(context.hostState(STDERR_KEY), start, end));
        }
    }

    private static void write(SyscallContext context, long stream, int byteValue) {
        write(context, stream, new byte[] {(byte) byteValue}, 0, 1);
    }

    /**
     * Host-state codec: a vector of packed (start, end) big-endian int pairs; a range that
     * starts where the last one ended extends it.
     */
    private static byte[] appendRange(byte[] ranges, int start, int end) {
        // Ranges are 8-byte (start, end) pairs, so the last 4 bytes are the previous end. Example:
        // state [0,5] and a stderr write covering 5..9 becomes [0,9]; a later write covering
        // 12..15 appends a pair, giving [0,9,12,15].
        if (ranges.length > 0 && readInt(ranges, ranges.length - 4) == start) {
            writeInt(ranges, ranges.length - 4, end);
            return ranges;
        }
        byte[] next = Arrays.copyOf(ranges, ranges.length + 8);
        writeInt(next, ranges.length, start);
        writeInt(next, ranges.length + 4, end);
        return next;
    }

    /** Decodes recorded stderr console ranges as flat (start, end) pairs. */
    public static int[] stderrRanges(byte[] state) {
        // Each 4 bytes give one int, so pairs come out flattened; trailing bytes short of a full
        // int are dropped by the integer division.
        int[] flat = new int[state.length / 4];
        for (int index = 0; index < flat.length; index++) {
            flat[index] = readInt(state, 4 * index);
        }
        return flat;
    }

    /**
     * Inverse of stderrRanges: flat[i] is written big-endian at byte 4*i.
     */
    public static byte[] encodeStderrRanges(int[] flat) {
        byte[] state = new byte[4 * flat.length];
        for (int index = 0; index < flat.length; index++) {
            writeInt(state, 4 * index, flat[index]);
        }
        return state;
    }

    private static int readInt(byte[] state, int at) {
        // Masking with 0xFF stops sign extension of negative bytes before shifting; the first byte
        // is the most significant.
        return ((state[at] & 0xFF) << 24)
                | ((state[at + 1] & 0xFF) << 16)
                | ((state[at + 2] & 0xFF) << 8)
                | (state[at + 3] & 0xFF);
    }

    private static void writeInt(byte[] state, int at, int value) {
        // The unsigned shift and the narrowing byte cast keep exactly the bits of each byte, most
        // significant first.
        state[at] = (byte) (value >>> 24);
        state[at + 1] = (byte) (value >>> 16);
        state[at + 2] = (byte) (value >>> 8);
        state[at + 3] = (byte) value;
    }

    private static void putchar(SyscallContext context) {
        putc(context, STDOUT);
    }

    private static void putc(SyscallContext context, long stream) {
        // Only the low byte is written and returned, matching C's conversion to unsigned char.
        // Example: an argument of -1 writes byte 0xFF and returns 255.
        int value = context.intArgument(0) & 0xFF;
        write(context, stream, value);
        context.result(value);
    }

    /** {@code fputc}-like: validates the stream, then shares {@code putchar}'s semantics. */
    private static void fputc(SyscallContext context, String function) {
        // The stream is the second argument; the character stays at argument 0 for putc to read.
        long stream = context.argument(1);
        if (!checkStream(context, stream, function)) {
            return;
        }
        putc(context, stream);
    }

    private static void puts(SyscallContext context) {
        // A null string leaves the handler without setting a result.
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        // Charged for the string plus the newline appended after it.
        context.charge(Costs.perBytes(text.length + 1L));
        write(context, STDOUT, text, 0, text.length);
        write(context, STDOUT, '\n');
        // C only requires a nonnegative value on success; 1 is used.
        context.result(1L);
    }

    private static void fputs(SyscallContext context) {
        long stream = context.argument(1);
        if (!checkStream(context, stream, "fputs")) {
            return;
        }
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length));
        write(context, stream, text, 0, text.length);
        context.result(1L);
    }

    /** Streams flush eagerly to the console; validates the stream (null flushes all) like the other stream consumers. */
    private static void fflush(SyscallContext context) {
        long stream = context.argument(0);
        // A zero stream is the null pointer, meaning "all streams". Output is never buffered here,
        // so every accepted stream succeeds with 0.
        if (stream != 0 && !checkStream(context, stream, "fflush")) {
            return;
        }
        context.result(0L);
    }

    /** stdout and stderr share the console; any other pointer is not an open stream and faults. */
    static boolean checkStream(SyscallContext context, long stream, String function) {
        // Only the two console streams are open; any other value, including a null pointer, faults
        // with the calling function's name.
        if (stream != STDOUT && stream != STDERR) {
            context.fault(DiagnosticCode.INVALID_STREAM, "function", function, "stream", stream);
            return false;
        }
        return true;
    }

    private static void getchar(SyscallContext context) {
        // Input only buffered but not yet committed is invisible to later calls, so each read path
        // below either commits or suspends.
        Stdin.Reader in = Stdin.reader(context);
        if (in.atEnd()) {
            // No buffered byte and no EOF yet: suspend without committing, leaving the reader
            // position unchanged.
            if (!in.eof()) {
                context.suspend();
                return;
            }
            in.commit(context);
            context.result(EOF);
            return;
        }
        int value = in.next();
        in.commit(context);
        context.result(value);
    }

    private static void scanf(SyscallContext context) {
        byte[] format = Access.readString(context, context.argument(0), -1L);
        if (format == null) {
            return;
        }
        // Arguments after the format are the destination pointers. Checking them all before
        // reading stdin means a bad format or missing pointer faults without consuming input.
        List<Conversion> conversions = parseFormat(context, format, VaSlots.trailing(context, 1));
        if (conversions == null) {
            return;
        }
        Stdin.Reader in = Stdin.reader(context);
        List<Store> stores = new ArrayList<>();
        // match only queues stores, so guest memory is not written while the outcome may still be
        // a suspension.
        int result = match(in, format, conversions, stores);
        if (result == SUSPEND) {
            context.suspend();
            return;
        }
        // Committing before applying the stores makes the consumed input final even if a later
        // store fails. A failing store stops the loop, leaving later stores unapplied and no
        // result set.
        in.commit(context);
        for (Store store : stores) {
            if (!store.apply(context)) {
                return;
            }
        }
        // Charged by the number of stdin bytes the match consumed.
        context.charge(Costs.perBytes(in.consumed()));
        context.result(result);
    }

    /**
     * One parsed scanf conversion: end is the format index just past the spec, width bounds the
     * characters read, longs selects the store size, and pointer is the guest destination taken
     * from the arguments.
     */
    @RecordInfo({"kind", "end", "width", "longs", "pointer"})
    private record Conversion(char kind, int end, int width, int longs, long pointer) {}

    /** Validates every conversion and snapshots its destination before any input is consumed. */
    private static @Nullable List<Conversion> parseFormat(SyscallContext context, byte[] format, VaSlots slots) {
        List<Conversion> conversions = new ArrayList<>();
        // Each spec consumes exactly one argument slot in order, so conversions.get(taken) in
        // match lines up with the same spec.
        for (ScanSpec spec : ScanSpec.parseAll(format)) {
            String spelling = spec.spelling(format);
            if (!spec.supported()) {
                context.fault(DiagnosticCode.INVALID_FORMAT, "conversion", spelling, "position", spec.start());
                return null;
            }
            if (!slots.hasNext()) {
                context.fault(DiagnosticCode.VA_ARG_EXHAUSTED, "conversion", spelling, "position", spec.start());
                return null;
            }
            Long pointer = slots.next();
            // A null slot means the argument could not be read; no extra fault is raised here.
            if (pointer == null) {
                return null;
            }
            conversions.add(new Conversion(spec.kind(), spec.end(), spec.width(), spec.longs(), pointer));
        }
        return conversions;
    }

    /**
     * Walks the format against the reader. Returns the assignment count, EOF before any
     * assignment, or {@link #SUSPEND} with nothing recorded past the last committed byte.
     */
    private static int match(Stdin.Reader in, byte[] format, List<Conversion> conversions, List<Store> stores) {
        // done counts assignments, taken indexes conversions in format order, and index walks the
        // format bytes.
        int done = 0;
        int taken = 0;
        int index = 0;
        while (index < format.length) {
            int expected = format[index] & 0xFF;
            // Any run of format whitespace matches any amount of input whitespace, including none,
            // and is skipped as one unit.
            if (Ctype.isSpace(expected)) {
                int result = skipSpace(in);
                if (result == SUSPEND) {
                    return SUSPEND;
                }
                while (index < format.length && Ctype.isSpace(format[index] & 0xFF)) {
                    index++;
                }
                continue;
            }
            if (expected == '%' && format[index + 1] != '%') {
                Conversion conversion = conversions.get(taken++);
                // Resume the format walk right after the conversion spec.
                index = conversion.end();
                int result = convert(in, conversion, stores, done);
                if (result == CONVERTED) {
                    done++;
                    continue;
                }
                // Anything other than CONVERTED is final: SUSPEND, EOF, or the count so far for a
                // matching failure.
                return result;
            }
            // A %% pair first skips input whitespace, then steps to the second '%', which falls
            // through to be matched as a literal byte.
            if (expected == '%') {
                int result = skipSpace(in);
                if (result == SUSPEND) {
                    return SUSPEND;
                }
                index++;
            }
            int next = in.peek();
            if (next < 0) {
                // Out of buffered input: at EOF this is an input failure, otherwise wait for more.
                return in.eof() ? inputFailure(done) : SUSPEND;
            }
            if (next != expected) {
                // A literal mismatch is a matching failure; the byte was only peeked, so it stays
                // unread.
                return done;
            }
            in.next();
            index++;
        }
        return done;
    }

    private static int convert(Stdin.Reader in, Conversion conversion, List<Store> stores, int done) {
        return switch (conversion.kind()) {
            case 'c' -> convertChars(in, conversion, stores, done);
            case 's' -> convertString(in, conversion, stores, done);
            case 'f' -> convertFloating(in, conversion, stores, done);
            default -> convertInteger(in, conversion, stores, done);
        };
    }

    /** %c keeps leading whitespace and reads up to width characters, with no terminator. */
    private static int convertChars(Stdin.Reader in, Conversion conversion, List<Store> stores, int done) {
        // Capping the array at 64 KiB bounds the allocation whatever width the format gives.
        byte[] bytes = new byte[Math.min(conversion.width(), 65536)];
        int count = 0;
        while (count < bytes.length) {
            int next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return SUSPEND;
                }
                // EOF with nothing read is an input failure. After a partial read, only the count
                // bytes read are stored.
                if (count == 0) {
                    return inputFailure(done);
                }
                break;
            }
            bytes[count++] = (byte) in.next();
        }
        // Raw bytes with no terminator, as C's %c writes.
        stores.add(new Store(Store.BYTES, conversion.pointer(), 0, bytes, count));
        return CONVERTED;
    }

    private static int convertString(Stdin.Reader in, Conversion conversion, List<Store> stores, int done) {
        // %s skips leading whitespace, then takes non-space bytes until whitespace, EOF or width.
        int result = skipSpace(in);
        if (result == SUSPEND) {
            return SUSPEND;
        }
        List<Byte> word = new ArrayList<>();
        while (word.size() < conversion.width()) {
            int next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return SUSPEND;
                }
                break;
            }
            if (Ctype.isSpace(next)) {
                break;
            }
            word.add((byte) in.next());
        }
        // An empty word is an input failure: done becomes EOF when zero, otherwise the count.
        if (word.isEmpty()) {
            return inputFailure(done);
        }
        byte[] bytes = toArray(word);
        stores.add(new Store(Store.STRING, conversion.pointer(), 0, bytes, bytes.length));
        return CONVERTED;
    }

    private static int convertFloating(Stdin.Reader in, Conversion conversion, List<Store> stores, int done) {
        int result = skipSpace(in);
        if (result == SUSPEND) {
            return SUSPEND;
        }
        // Nothing left after skipping whitespace: input failure at EOF, otherwise suspend.
        if (in.peek() < 0) {
            return in.eof() ? inputFailure(done) : SUSPEND;
        }
        byte[] text = scanFloating(in, conversion.width());
        if (text == null) {
            return SUSPEND;
        }
        if (text.length == 0) {
            // No digits is a matching failure: return the count without consuming the conversion.
            return done;
        }
        // With longs of 1 the destination receives the 8 raw bits of a double; otherwise it
        // receives a float's 4 raw bits stored as an int.
        if (conversion.longs() == 1) {
            long bits = Double.doubleToRawLongBits(NumberParsing.parseDouble(text).value());
            stores.add(new Store(Store.LONG, conversion.pointer(), bits, null, 0));
        } else {
            int bits = Float.floatToRawIntBits((float) NumberParsing.parseFloat(text).value());
            stores.add(new Store(Store.INT, conversion.pointer(), bits, null, 0));
        }
        return CONVERTED;
    }

    private static int convertInteger(Stdin.Reader in, Conversion conversion, List<Store> stores, int done) {
        int result = skipSpace(in);
        if (result == SUSPEND) {
            return SUSPEND;
        }
        if (in.peek() < 0) {
            return in.eof() ? inputFailure(done) : SUSPEND;
        }
        // Base 0 for %i lets scanInteger pick the radix from the prefix.
        int base = switch (conversion.kind()) {
            case 'x', 'X' -> 16;
            case 'o' -> 8;
            case 'i' -> 0;
            default -> 10;
        };
        byte[] text = scanInteger(in, base, conversion.width());
        if (text == null) {
            return SUSPEND;
        }
        if (text.length == 0) {
            return done;
        }
        // Every integer conversion except %d and %i parses as unsigned. Example: %x on "ff" parses
        // "ff" in base 16 and stores 255.
        boolean unsigned = conversion.kind() != 'd' && conversion.kind() != 'i';
        long value = NumberParsing.parseInteger(text, base, unsigned).value();
        // Without a length modifier the value is truncated to an int store; otherwise all 64 bits
        // are stored.
        int kind = conversion.longs() == 0 ? Store.INT : Store.LONG;
        stores.add(new Store(kind, conversion.pointer(), value, null, 0));
        return CONVERTED;
    }

    private static int inputFailure(int done) {
        // C scanf returns EOF only when input fails before the first assignment. Example: done 0
        // gives -1, done 2 gives 2.
        return done == 0 ? EOF : done;
    }

    private static int skipSpace(Stdin.Reader in) {
        while (true) {
            int next = in.peek();
            if (next < 0) {
                // Stopping at EOF is not a failure here; callers peek again to detect it. Only an
                // empty buffer before EOF suspends.
                return in.eof() ? 0 : SUSPEND;
            }
            if (!Ctype.isSpace(next)) {
                return 0;
            }
            in.next();
        }
    }

    /** The longest integer prefix (sign, optional 0x, digits), empty when no digit matched, or null to suspend. */
    @SuppressFBWarnings(
            value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
            justification = "null means suspend; an empty prefix is a matching failure")
    private static byte @Nullable [] scanInteger(Stdin.Reader in, int base, int width) {
        List<Byte> text = new ArrayList<>();
        int next = in.peek();
        // width counts every byte kept, including sign and prefix, so a width of 1 can be used up
        // by a sign alone.
        if ((next == '+' || next == '-') && text.size() < width) {
            text.add((byte) in.next());
            next = in.peek();
        }
        int radix = base == 0 ? 10 : base;
        int digits = 0;
        // A leading 0 counts as a digit, so input "0" alone is a valid number.
        if ((base == 0 || base == 16) && next == '0' && text.size() < width) {
            text.add((byte) in.next());
            digits++;
            next = in.peek();
            // Whether this 0 starts a hex prefix depends on the next byte, so the scan cannot
            // finish until it arrives.
            if (next < 0 && !in.eof()) {
                return null;
            }
            // OR with 0x20 folds ASCII upper case to lower case, so 'x' and 'X' both match; -1
            // stays -1. With %i, "0x1A" gives radix 16, while "017" without x gives radix 8.
            if ((next | 0x20) == 'x' && text.size() < width) {
                text.add((byte) in.next());
                radix = 16;
            } else if (base == 0) {
                radix = 8;
            }
        }
        while (text.size() < width) {
            next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return null;
                }
                break;
            }
            // digitValue returns 99 for non-alphanumerics, which is above every radix, so any byte
            // that is not a digit for this radix ends the scan.
            if (digitValue(next) >= radix) {
                break;
            }
            text.add((byte) in.next());
            digits++;
        }
        return digits == 0 ? new byte[0] : toArray(text);
    }

    /** The longest sign/digits/point/exponent prefix, empty when no digit matched, or null to suspend. */
    @SuppressFBWarnings(
            value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
            justification = "null means suspend; an empty prefix is a matching failure")
    private static byte @Nullable [] scanFloating(Stdin.Reader in, int width) {
        List<Byte> text = new ArrayList<>();
        int next = in.peek();
        // Only one leading sign is allowed; later signs are accepted only right after an exponent
        // letter.
        if ((next == '+' || next == '-') && text.size() < width) {
            text.add((byte) in.next());
        }
        int digits = 0;
        boolean dot = false;
        boolean exponent = false;
        int last = -1;
        while (text.size() < width) {
            next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return null;
                }
                break;
            }
            // last is the byte just consumed, so a sign is part of the number only immediately
            // after 'e' or 'E'. Example: "1.5e-3x" yields "1.5e-3" and stops at x.
            boolean exponentSign = (next == '+' || next == '-') && (last | 0x20) == 'e';
            if (Ctype.isDigit(next)) {
                digits++;
            } else if (next == '.' && !dot) {
                dot = true;
            } else if ((next | 0x20) == 'e' && digits > 0 && !exponent) {
                exponent = true;
                dot = true;
            } else if (!exponentSign) {
                break;
            }
            last = in.next();
            text.add((byte) last);
        }
        return digits == 0 ? new byte[0] : toArray(text);
    }

    private static int digitValue(int value) {
        // Letters map to 10 through 35 in either case, so one table serves every base up to 36.
        if (value >= '0' && value <= '9') {
            return value - '0';
        }
        if (value >= 'a' && value <= 'z') {
            return value - 'a' + 10;
        }
        if (value >= 'A' && value <= 'Z') {
            return value - 'A' + 10;
        }
        return 99;
    }

    /**
     * Unboxes the collected bytes in their original order.
     */
    private static byte[] toArray(List<Byte> bytes) {
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bytes.get(i);
        }
        return array;
    }

    @RecordInfo({"kind", "address", "value", "bytes", "length"})
    private record Store(int kind, long address, long value, byte @Nullable [] bytes, int length) {
        // Store kinds: a 4-byte int, an 8-byte long, a string written through writeString, or
        // length raw bytes with no terminator.
        static final int INT = 0;
        static final int LONG = 1;
        static final int STRING = 2;
        static final int BYTES = 3;

        boolean apply(SyscallContext context) {
            // Returns the Access call's success flag; scanf stops applying stores at the first
            // false.
            return switch (kind) {
                case INT -> Access.storeInt(context, address, (int) value);
                case LONG -> Access.storeLong(context, address, value);
                case STRING -> Access.writeString(context, address, bytesOrEmpty());
                default -> Access.write(context, address, bytesOrEmpty(), 0, length);
            };
        }

        private byte[] bytesOrEmpty() {
            // bytes is null for the INT and LONG kinds, so the string and byte kinds fall back to
            // an empty array.
            return bytes == null ? new byte[0] : bytes;
        }
    }

    private static void printf(SyscallContext context) {
        // The format is argument 0 and the variadic values follow from argument 1.
        toConsole(context, STDOUT, context.argument(0), VaSlots.trailing(context, 1));
    }

    private static void fprintf(SyscallContext context) {
        long stream = context.argument(0);
        if (!checkStream(context, stream, "fprintf")) {
            return;
        }
        toConsole(context, stream, context.argument(1), VaSlots.trailing(context, 2));
    }

    private static void vprintf(SyscallContext context) {
        // A null slot list leaves the handler without setting a result.
        VaSlots slots = VaSlots.ofList(context, context.argument(1));
        if (slots != null) {
            toConsole(context, STDOUT, context.argument(0), slots);
        }
    }

    private static void vfprintf(SyscallContext context) {
        long stream = context.argument(0);
        if (!checkStream(context, stream, "vfprintf")) {
            return;
        }
        VaSlots slots = VaSlots.ofList(context, context.argument(2));
        if (slots != null) {
            toConsole(context, stream, context.argument(1), slots);
        }
    }

    private static void sprintf(SyscallContext context) {
        toBuffer(context, context.argument(0), -1L, context.argument(1), VaSlots.trailing(context, 2));
    }

    private static void snprintf(SyscallContext context) {
        toBuffer(context, context.argument(0), context.argument(1), context.argument(2), VaSlots.trailing(context, 3));
    }

    private static void vsprintf(SyscallContext context) {
        VaSlots slots = VaSlots.ofList(context, context.argument(2));
        if (slots != null) {
            toBuffer(context, context.argument(0), -1L, context.argument(1), slots);
        }
    }

    private static void vsnprintf(SyscallContext context) {
        VaSlots slots = VaSlots.ofList(context, context.argument(3));
        if (slots != null) {
            toBuffer(context, context.argument(0), context.argument(1), context.argument(2), slots);
        }
    }

    private static void toConsole(SyscallContext context, long stream, long format, VaSlots slots) {
        // Asks the formatter for one byte more than the console limit. When the limit is
        // Integer.MAX_VALUE, adding one would overflow to a negative value, so the limit is passed
        // unchanged.
        int limit = context.options().consoleLimitBytes();
        CFormatter.Result.@Nullable Formatted formatted =
                format(context, format, slots, limit == Integer.MAX_VALUE ? limit : limit + 1);
        if (formatted == null) {
            return;
        }
        byte[] bytes = formatted.bytes();
        // The charge and the returned count use formatted.length(), while only bytes() reach the
        // console.
        context.charge(Costs.perBytes(formatted.length()));
        write(context, stream, bytes, 0, bytes.length);
        context.result(formatted.length());
    }

    private static void toBuffer(SyscallContext context, long target, long size, long format, VaSlots slots) {
        // A negative size, as sprintf passes, allows up to 16 MiB. Otherwise one byte is reserved
        // for the terminator and the rest is clamped to [0, 16 MiB]. Example: size 10 keeps 9
        // bytes; sizes 0 and 1 keep none.
        int kept = size < 0 ? 16 * 1024 * 1024 : (int) Math.min(Math.max(0, size - 1), 16 * 1024 * 1024);
        CFormatter.Result.@Nullable Formatted formatted = format(context, format, slots, kept);
        if (formatted == null) {
            return;
        }
        context.charge(Costs.perBytes(formatted.length()));
        // With size 0 nothing is written at all, so target is never accessed. A failed write
        // returns without a result.
        if (size != 0 && !Access.writeString(context, target, formatted.bytes())) {
            return;
        }
        context.result(formatted.length());
    }

    private static CFormatter.Result.@Nullable Formatted format(
            SyscallContext context, long format, VaSlots slots, int maxBytes) {
        byte[] text = Access.readString(context, format, -1L);
        if (text == null) {
            return null;
        }
        return switch (CFormatter.format(text, slots, maxBytes)) {
            case CFormatter.Result.Formatted formatted -> formatted;
            case CFormatter.Result.ArgumentsExhausted exhausted -> {
                context.fault(DiagnosticCode.VA_ARG_EXHAUSTED,
                        "conversion", exhausted.conversion(), "position", exhausted.position());
                yield null;
            }
            case CFormatter.Result.InvalidConversion invalid -> {
                context.fault(DiagnosticCode.INVALID_FORMAT,
                        "conversion", invalid.conversion(), "position", invalid.position());
                yield null;
            }
            // A memory fault adds no diagnostic of its own here; the caller just returns.
            case CFormatter.Result.MemoryFault fault -> null;
            case CFormatter.Result.Overflow overflow -> {
                // Overflow sets errno to EOVERFLOW and returns -1 to the guest here. Callers then
                // see null and return without replacing that result.
                Errno.set(context, Errno.EOVERFLOW);
                context.result(-1L);
                yield null;
            }
        };
    }
}
