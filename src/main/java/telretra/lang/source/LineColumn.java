package telretra.lang.source;

import java.util.Objects;

import telretra.compat.RecordInfo;

/**
 * A 1-based line and column position.
 *
 * <p>The column counts UTF-16 {@code char}s from the start of the line, so a
 * character outside the BMP advances it by two.
 */
@RecordInfo({"line", "column"})
public final class LineColumn {
    /** A single line number, 1 based. */
    private final int line;

    /** A single column number, 1 based. */
    private final int column;

    public LineColumn(final int line, final int column) {
        if (line < 1 || column < 1) {
            throw new IllegalArgumentException("Line and column are 1-based, got " + line + ":" + column);
        }
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return this.line + ":" + this.column;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.line, this.column);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineColumn other)) {
            return false;
        }
        return this.line == other.line &&
                this.column == other.column;
    }

    public int line() {
        return line;
    }

    public int column() {
        return column;
    }
}
