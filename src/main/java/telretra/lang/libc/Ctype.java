/*
 * Provides the ctype bindings: each one reads its int argument, classifies or maps it with pure
 * range tests on character codes, and returns the answer. Predicates answer 1 or 0 through test.
 * Because only explicit ranges match, EOF, negatives and values above 255 fall through every test
 * unchanged.
 */
package telretra.lang.libc;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * Character classification and case mapping of {@code <ctype.h>} in the "C" locale. An argument
 * is an unsigned char value or EOF; EOF and anything else outside 0 to 255 belong to no class and
 * map to themselves.
 */
final class Ctype {

    private Ctype() {}

    /**
     * Each binding gives the name, the parameter count of its prototype, a further number, the
     * prototype text and the handler.
     */
    static void bind(SyscallTable.Builder builder) {
        builder.bind("isdigit", 1, 1, "int isdigit(int c)", c -> test(c, isDigit(c.intArgument(0))));
        builder.bind("isalpha", 1, 1, "int isalpha(int c)", c -> test(c, isAlpha(c.intArgument(0))));
        builder.bind("isspace", 1, 1, "int isspace(int c)", c -> test(c, isSpace(c.intArgument(0))));
        builder.bind("toupper", 1, 1, "int toupper(int c)", c -> c.result(toUpper(c.intArgument(0))));
        builder.bind("tolower", 1, 1, "int tolower(int c)", c -> c.result(toLower(c.intArgument(0))));
    }

    private static void test(SyscallContext context, boolean holds) {
        // C allows any nonzero value for true; here it is always exactly 1.
        context.result(holds ? 1L : 0L);
    }

    static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    static boolean isUpper(int c) {
        return c >= 'A' && c <= 'Z';
    }

    static boolean isLower(int c) {
        return c >= 'a' && c <= 'z';
    }

    static boolean isAlpha(int c) {
        return isUpper(c) || isLower(c);
    }

    /** Space, and the controls from horizontal tab to carriage return: \t \n \v \f \r. */
    static boolean isSpace(int c) {
        // The range runs from tab (9) to carriage return (13), so it covers exactly the five
        // controls named.
        return c == ' ' || (c >= '\t' && c <= '\r');
    }

    static int toUpper(int c) {
        // Shifts by the offset between the two alphabets: 'b' (98) becomes 98 - 97 + 65 = 66,
        // which is 'B'; -1 is not lower case and is returned as it is.
        return isLower(c) ? c - 'a' + 'A' : c;
    }

    static int toLower(int c) {
        return isUpper(c) ? c - 'A' + 'a' : c;
    }
}
