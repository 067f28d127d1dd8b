/*
 * Binds the string functions. Each one reads or writes program memory only through Access or the
 * VmMemory checks, faulting on the first refused byte, then charges cycles through Costs and
 * returns its result. strcat and strncat share append; strcmp, strncmp and memcmp share compare;
 * memcpy and memmove share one handler. The str functions read whole strings into Java arrays
 * before writing anything, so the target is written only after the source has been fully checked.
 */
package telretra.lang.libc;

import java.util.Arrays;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;
import telretra.lang.vm.VmMemory;

/**
 * The string and memory functions of {@code <string.h>}. Bytes compare as unsigned char. Every
 * byte read or written goes through the memory checks, so a string that runs off its object, or
 * a pointer to freed or uninitialised memory, faults the call where C would misbehave.
 */
final class Strings {

    private Strings() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("strlen", 1, 2, "size_t strlen(const char *s)", Strings::strlen);
        builder.bind("strcpy", 2, 2, "char *strcpy(char *s1, const char *s2)", Strings::strcpy);
        builder.bind("strncpy", 3, 2, "char *strncpy(char *s1, const char *s2, size_t n)", Strings::strncpy);
        builder.bind("strcat", 2, 2, "char *strcat(char *s1, const char *s2)", Strings::strcat);
        builder.bind("strncat", 3, 2, "char *strncat(char *s1, const char *s2, size_t n)", Strings::strncat);
        builder.bind("strcmp", 2, 2, "int strcmp(const char *s1, const char *s2)", Strings::strcmp);
        builder.bind("strncmp", 3, 2, "int strncmp(const char *s1, const char *s2, size_t n)", Strings::strncmp);
        builder.bind("strchr", 2, 2, "char *strchr(const char *s, int c)", Strings::strchr);
        builder.bind("strstr", 2, 2, "char *strstr(const char *s1, const char *s2)", Strings::strstr);
        builder.bind("memcpy", 3, 2, "void *memcpy(void *s1, const void *s2, size_t n)", Strings::memmove);
        builder.bind("memmove", 3, 2, "void *memmove(void *s1, const void *s2, size_t n)", Strings::memmove);
        builder.bind("memset", 3, 2, "void *memset(void *s, int c, size_t n)", Strings::memset);
        builder.bind("memcmp", 3, 2, "int memcmp(const void *s1, const void *s2, size_t n)", Strings::memcmp);
    }

    private static void strlen(SyscallContext context) {
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        // The charge covers the bytes counted, without the terminator.
        context.charge(Costs.perBytes(text.length));
        context.result(text.length);
    }

    private static void strcpy(SyscallContext context) {
        long target = context.argument(0);
        byte[] text = Access.readString(context, context.argument(1), -1L);
        // The whole source, terminator included, is read before the target is written, and the
        // write then copies the text plus a NUL.
        if (text == null || !Access.writeString(context, target, text)) {
            return;
        }
        // The charge counts each byte twice, once for reading it and once for writing it.
        context.charge(Costs.perBytes(2L * text.length));
        context.result(target);
    }

    /** Copies at most n bytes and pads with NULs up to n; a source of n bytes or more leaves no terminator. */
    private static void strncpy(SyscallContext context) {
        long target = context.argument(0);
        int n = Access.length(context.argument(2));
        // The target is checked first, so a huge n faults before any buffer is made for it.
        if (!context.memory().checkCopyTarget(target, n)) {
            context.memoryFault();
            return;
        }
        // The limit n means at most n source bytes are read, and no terminator is needed within
        // them.
        byte[] text = Access.readString(context, context.argument(1), n);
        if (text == null) {
            return;
        }
        // Arrays.copyOf pads with zeros: with n = 5, "hi" is written as h, i and three NULs, and
        // "hello world" as "hello" with no terminator.
        byte[] padded = Arrays.copyOf(text, n);
        if (!Access.write(context, target, padded, 0, padded.length)) {
            return;
        }
        context.charge(Costs.perBytes((long) text.length + n));
        context.result(target);
    }

    private static void strcat(SyscallContext context) {
        // -1 makes append read the whole source up to its terminator.
        append(context, -1L);
    }

    /** Appends at most n bytes of the source, then always a terminator. */
    private static void strncat(SyscallContext context) {
        append(context, Access.length(context.argument(2)));
    }

    private static void append(SyscallContext context, long limit) {
        long target = context.argument(0);
        // The target's own string is read first to find its end; this also faults if the target
        // holds no terminated string.
        byte[] start = Access.readString(context, target, -1L);
        if (start == null) {
            return;
        }
        byte[] text = Access.readString(context, context.argument(1), limit);
        // Appending "cd" to "ab" writes c, d and a NUL starting at target + 2, over the old
        // terminator.
        if (text == null || !Access.writeString(context, target + start.length, text)) {
            return;
        }
        context.charge(Costs.perBytes((long) start.length + 2L * text.length));
        context.result(target);
    }

    private static void strcmp(SyscallContext context) {
        compare(context, Long.MAX_VALUE, true);
    }

    private static void strncmp(SyscallContext context) {
        long n = context.argument(2);
        // A size_t above Long.MAX_VALUE arrives negative and is treated as unlimited.
        compare(context, n < 0 ? Long.MAX_VALUE : n, true);
    }

    private static void memcmp(SyscallContext context) {
        long n = context.argument(2);
        compare(context, n < 0 ? Long.MAX_VALUE : n, false);
    }

    /**
     * Compares byte by byte and stops at the first difference, after n bytes or, for strings, at
     * a terminator, so no byte past the deciding one is read. The result is the difference of the
     * deciding bytes.
     */
    private static void compare(SyscallContext context, long n, boolean strings) {
        long left = context.argument(0);
        long right = context.argument(1);
        long index = 0;
        int result = 0;
        while (index < n) {
            // A failed load has already faulted the call, so it returns with no result.
            int a = Access.loadByte(context, left + index);
            if (a < 0) {
                return;
            }
            int b = Access.loadByte(context, right + index);
            if (b < 0) {
                return;
            }
            // The index is advanced before the difference test, so the deciding pair counts in the
            // charge: "abc" against "abd" stops at index 3 with result 'c' - 'd' = -1 and charges
            // perBytes(6) = 1.
            index++;
            if (a != b) {
                result = a - b;
                break;
            }
            // When both strings end together they are equal, and nothing past the terminator is
            // read.
            if (strings && a == 0) {
                break;
            }
        }
        // With n of 0 nothing is loaded and the result is 0.
        context.charge(Costs.perBytes(2 * index));
        context.result(result);
    }

    /** The first c (as a char) in the string, its terminator included, or a null pointer. */
    private static void strchr(SyscallContext context) {
        long text = context.argument(0);
        // Masking to 0 to 255 matches how the loaded bytes are compared: -1 searches for byte 255.
        int wanted = context.intArgument(1) & 0xFF;
        for (long index = 0; ; index++) {
            int value = Access.loadByte(context, text + index);
            if (value < 0) {
                return;
            }
            // The match is tested before the terminator, so strchr(s, 0) returns the address of
            // the terminator rather than null.
            if (value == wanted) {
                context.charge(Costs.perBytes(index + 1));
                context.result(text + index);
                return;
            }
            if (value == 0) {
                context.charge(Costs.perBytes(index + 1));
                context.result(0L);
                return;
            }
        }
    }

    /** The first occurrence of the second string in the first; an empty needle finds the haystack. */
    private static void strstr(SyscallContext context) {
        long haystack = context.argument(0);
        byte[] text = Access.readString(context, haystack, -1L);
        if (text == null) {
            return;
        }
        byte[] needle = Access.readString(context, context.argument(1), -1L);
        if (needle == null) {
            return;
        }
        // The charge is the haystack length times the needle length, at least once, and is made
        // whether or not a match is found.
        context.charge(Costs.perBytes((long) text.length * Math.max(1, needle.length)));
        // An empty needle matches at 0; a needle longer than the haystack never enters the loop
        // and gives null.
        for (int at = 0; at + needle.length <= text.length; at++) {
            if (Arrays.equals(text, at, at + needle.length, needle, 0, needle.length)) {
                context.result(haystack + at);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * memcpy and memmove: the bytes, with their initialised state, move as if through a
     * temporary buffer, so overlapping objects copy correctly.
     */
    private static void memmove(SyscallContext context) {
        long target = context.argument(0);
        long source = context.argument(1);
        int n = Access.length(context.argument(2));
        VmMemory memory = context.memory();
        // Both ranges are checked before any byte moves, so a refused range faults without a
        // partial copy.
        if (!memory.checkCopySource(source, n) || !memory.checkCopyTarget(target, n)) {
            context.memoryFault();
            return;
        }
        if (n > 0) {
            memory.copyWithin((int) target, (int) source, n);
        }
        context.charge(Costs.perBytes(n));
        context.result(target);
    }

    private static void memset(SyscallContext context) {
        long target = context.argument(0);
        // Only the low byte of c is stored: 0x141 fills with 0x41.
        byte value = (byte) context.intArgument(1);
        int n = Access.length(context.argument(2));
        VmMemory memory = context.memory();
        // As with memmove, the whole range is checked first, and a count of zero still checks the
        // target.
        if (!memory.checkCopyTarget(target, n)) {
            context.memoryFault();
            return;
        }
        if (n > 0) {
            memory.fill((int) target, n, value);
        }
        context.charge(Costs.perBytes(n));
        context.result(target);
    }
}
