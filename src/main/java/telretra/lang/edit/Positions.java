/*
 * Maps between offsets and 0-based editor positions through a LineMap whose lines count from 1, so
 * each method shifts the line by one.
 */
package telretra.lang.edit;

import telretra.lang.source.LineMap;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Converts between text offsets and editor positions (0-based lines and UTF-16 columns). A position
 * past the end of its line or of the text is clamped to that end.
 */
public final class Positions {

    private Positions() {
    }

    /** The offset of a position in a file. */
    public static int toOffset(SourceFile file, Position position) {
        return toOffset(file.lineMap(), file.text(), position);
    }

    /** The offset of a position in a text, given the text's line map. */
    public static int toOffset(LineMap lines, String text, Position position) {
        int line = position.line() + 1;
        if (line > lines.lineCount()) {
            return text.length();
        }
        int start = lines.lineStart(line);
        // The column is capped at the line's end: on a line spanning offsets 10 to 14, column 9
        // gives 14, not 19.
        return Math.min(start + position.character(), lines.lineEnd(line));
    }

    /** The position of an offset, clamped into the text. */
    public static Position toPosition(LineMap lines, int offset) {
        int line = lines.lineOf(Math.max(0, offset));
        return new Position(line - 1, Math.max(0, offset) - lines.lineStart(line));
    }

    /** The range of a span of a file; a span with no source is the file's start. */
    public static Range toRange(SourceFile file, Span span) {
        if (span.isNone()) {
            return Range.at(Position.START);
        }
        // Both ends are capped at the file length, so a span running past the text still maps to
        // its last position.
        int length = file.length();
        return toRange(file.lineMap(), Math.min(span.start(), length), Math.min(span.end(), length));
    }

    /** The range between two offsets. */
    public static Range toRange(LineMap lines, int start, int end) {
        // The end is raised to the start if it lies before it, so start 10 with end 4 gives the
        // empty range at 10.
        return new Range(toPosition(lines, start), toPosition(lines, Math.max(start, end)));
    }
}
