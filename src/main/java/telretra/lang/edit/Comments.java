/*
 * Scans a text once from start to end, recording each comment's start and end offsets in a flat
 * int array and whether it ends open in a parallel boolean array. Because the scan only moves
 * forward, comments come out sorted and never overlap. This lets contains() binary-search them,
 * while start(), end() and size() just read the arrays.
 */
package telretra.lang.edit;

import java.util.Arrays;

/**
 * The comments of a C text, in order: {@code /* ... *}{@code /} blocks and {@code //} lines, found
 * by a scan that steps over string and character literals. A line comment ends before its line
 * break, unless a backslash splices the next line on; an unterminated block comment runs to the
 * end of the text.
 */
public final class Comments {

    /** Start and end offsets, two per comment. */
    private final int[] bounds;
    /** Per comment: whether it is still open at its end (a line comment, or an unterminated block). */
    private final boolean[] open;
    private final int count;

    private Comments(int[] bounds, boolean[] open, int count) {
        this.bounds = bounds;
        this.open = open;
        this.count = count;
    }

    /** Finds the comments of a text. */
    public static Comments scan(String text) {
        // Room for eight comments at first; bounds holds two ints per comment and open holds one
        // flag, so the two arrays grow together.
        int[] bounds = new int[16];
        boolean[] open = new boolean[8];
        int count = 0;
        int at = 0;
        int length = text.length();
        while (at < length) {
            char c = text.charAt(at);
            if (c == '"' || c == '\'') {
                at = skipLiteral(text, at, c);
                continue;
            }
            // Anything but a slash followed by / or * is skipped one character at a time, and a
            // slash as the last character cannot open a comment.
            if (c != '/' || at + 1 >= length || text.charAt(at + 1) != '/' && text.charAt(at + 1) != '*') {
                at++;
                continue;
            }
            int start = at;
            boolean line = text.charAt(at + 1) == '/';
            boolean unclosed;
            if (line) {
                at += 2;
                // Stops on the line break without consuming it; a backslash right before a break
                // jumps over that break, so the comment continues on the next line.
                while (at < length && !isBreak(text.charAt(at))) {
                    at = spliced(text, at) ? skipSplice(text, at) : at + 1;
                }
                unclosed = true;
            } else {
                int close = text.indexOf("*/", at + 2);
                unclosed = close < 0;
                at = unclosed ? length : close + 2;
            }
            // Grows before writing the next pair: with 8 comments recorded, 2*8+2 = 18 exceeds 16
            // and both arrays double.
            if (2 * count + 2 > bounds.length) {
                bounds = Arrays.copyOf(bounds, bounds.length * 2);
                open = Arrays.copyOf(open, open.length * 2);
            }
            bounds[2 * count] = start;
            bounds[2 * count + 1] = at;
            open[count] = unclosed;
            count++;
        }
        return new Comments(bounds, open, count);
    }

    /** How many comments there are. */
    public int size() {
        return count;
    }

    /** The start offset of comment {@code index}. */
    public int start(int index) {
        check(index);
        return bounds[2 * index];
    }

    /** The end offset of comment {@code index}, past its last character. */
    public int end(int index) {
        check(index);
        return bounds[2 * index + 1];
    }

    /**
     * Whether a caret at the offset is inside a comment: after its opening, and before its end,
     * or at the end of a comment that is still open there (a line comment, an unterminated block).
     */
    public boolean contains(int offset) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int start = bounds[2 * middle];
            int end = bounds[2 * middle + 1];
            // An offset equal to a comment's start lies before its opening slash, so it is not
            // inside that comment.
            if (offset <= start) {
                high = middle - 1;
            } else if (offset > end) {
                low = middle + 1;
            } else {
                // A closed block at 4..10 contains offsets 5 through 9 but not 10; an open comment
                // ending at 10 also contains 10.
                return offset < end || open[middle];
            }
        }
        return false;
    }

    private void check(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("No comment " + index + " of " + count);
        }
    }

    /** The offset past a literal opened by the quote at {@code at}, or its line's end when unterminated. */
    private static int skipLiteral(String text, int at, char quote) {
        int i = at + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == quote) {
                return i + 1;
            }
            // A backslash skips the character after it, so an escaped quote does not end the
            // literal; a backslash before a line break skips the whole break.
            if (c == '\\' && i + 1 < text.length()) {
                i = spliced(text, i) ? skipSplice(text, i) : i + 2;
                continue;
            }
            // An unterminated literal stops before the line break, leaving it for the main scan.
            if (isBreak(c)) {
                return i;
            }
            i++;
        }
        return i;
    }

    private static boolean isBreak(char c) {
        return c == '\n' || c == '\r';
    }

    /** Whether a backslash at the offset ends its line. */
    private static boolean spliced(String text, int at) {
        return text.charAt(at) == '\\' && at + 1 < text.length() && isBreak(text.charAt(at + 1));
    }

    /** The offset past a backslash and the line break after it. */
    private static int skipSplice(String text, int at) {
        int next = at + 2;
        // A carriage return followed by a newline counts as one break, so the result is three past
        // the backslash instead of two.
        return text.charAt(at + 1) == '\r' && next < text.length() && text.charAt(next) == '\n' ? next + 1 : next;
    }
}
