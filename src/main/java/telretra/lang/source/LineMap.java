package telretra.lang.source;

import java.util.Arrays;

/**
 * Maps offsets to line and column positions.
 *
 * <p>Offset to position conversion takes logarithmic time.
 *
 * <p>A line break is {@code \n}, {@code \r\n} or a lone {@code \r} - each
 * ends its line. Columns count UTF-16 {@code char}s, so a character outside
 * the BMP advances them by two. Line text excludes its terminator.
 */
public final class LineMap {
    /** A map over {@code ""}. */
    static final LineMap EMPTY = new LineMap("", new int[] {0});

    /** The text mapped. */
    private final String text;

    /** The offset at which each line starts, beginning {@code [0]}. */
    private final int[] lineStarts;

    /** A map over {@code text}, whose line starts are {@code lineStarts}. */
    private LineMap(final String text, final int[] lineStarts) {
        this.text = text;
        this.lineStarts = lineStarts;
    }

    /**
     * Maps {@code text}, in one pass.
     *
     * @param text the text to map
     * @throws NullPointerException if {@code text} is {@code null}
     */
    public static LineMap of(final String text) {
        var starts = new int[Math.max(16, text.length() / 32)];
        var count = 0;
        starts[count++] = 0;
        for (var i = 0; i < text.length(); i++) {
            final var c = text.charAt(i);
            final var breaks = c == '\n' ||
                    (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'));
            if (breaks) {
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        return new LineMap(text, Arrays.copyOf(starts, count));
    }

    /** @return the number of lines; one greater than the number of breaks. */
    public int lineCount() {
        return this.lineStarts.length;
    }

    /**
     * Returns the 1-based line holding {@code offset}. {@code text.length()}
     * is the end of the text, not past it, so it is a valid offset.
     *
     * @param offset an offset within {@code [0, text.length()]}
     * @return the 1-based line
     * @throws IndexOutOfBoundsException if {@code offset} is out of range
     */
    public int lineOf(final int offset) {
        checkOffset(offset);
        final var index = Arrays.binarySearch(this.lineStarts, offset);
        return index >= 0 ? index + 1 : -index - 1;
    }

    /**
     * Returns the 1-based column of {@code offset}, within its line.
     *
     * @param offset an offset within {@code [0, text.length()]}
     * @return the 1-based column
     * @throws IndexOutOfBoundsException if {@code offset} is out of range
     */
    public int columnOf(final int offset) {
        final var line = lineOf(offset);
        return offset - this.lineStarts[line - 1] + 1;
    }

    /**
     * Returns the line and column of {@code offset}.
     *
     * @param offset an offset within {@code [0, text.length()]}
     * @return both of the above
     * @throws IndexOutOfBoundsException if {@code offset} is out of range
     */
    public LineColumn positionOf(final int offset) {
        final var line = lineOf(offset);
        return new LineColumn(line, offset - this.lineStarts[line - 1] + 1);
    }

    /** @return the offset at which 1-based {@code line} starts. */
    public int lineStart(final int line) {
        checkLine(line);
        return this.lineStarts[line - 1];
    }

    /**
     * Returns the offset at which the content of 1-based {@code line} ends:
     * the start of the next line, or for the last the end of the text, with
     * any trailing terminator characters excluded. The line's own content is
     * {@code [lineStart(line), lineEnd(line))}.
     *
     * @return the offset at which {@code line} ends
     * @throws IndexOutOfBoundsException if {@code line} is out of range
     */
    public int lineEnd(final int line) {
        checkLine(line);
        var end = line < this.lineStarts.length ? this.lineStarts[line] : this.text.length();
        while (end > this.lineStarts[line - 1] && isTerminator(this.text.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /** @return the text of 1-based {@code line}, with any terminator excluded. */
    public String lineText(final int line) {
        return this.text.substring(lineStart(line), lineEnd(line));
    }

    /** @return whether {@code c} is a line break. */
    private static boolean isTerminator(final char c) {
        return c == '\n' || c == '\r';
    }

    /** @throws IndexOutOfBoundsException if {@code offset} is out of range */
    private void checkOffset(final int offset) {
        if (offset < 0 || offset > this.text.length()) {
            throw new IndexOutOfBoundsException("Offset " + offset + " is outside [0, " + this.text.length() + "]");
        }
    }

    /** @throws IndexOutOfBoundsException if {@code line} is out of range */
    private void checkLine(final int line) {
        if (line < 1 || line > this.lineStarts.length) {
            throw new IndexOutOfBoundsException("Line " + line + " is outside [1, " + this.lineStarts.length + "]");
        }
    }
}
