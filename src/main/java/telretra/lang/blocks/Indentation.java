package telretra.lang.blocks;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/** Leading-whitespace helpers for measuring and rewriting indentation. */
final class Indentation {

    /**
     * Static helpers only; never instantiated.
     */
    private Indentation() {}

    /** One indent level in template text. {@link #reindent} counts leading spaces in widths of
     * this unit when it converts them to another unit. */
    static final String TEMPLATE_UNIT = "    ";

    /** The unit a source text indents its body by: a tab if any line starts with a tab, otherwise
     * the smallest positive run of leading spaces on a non-blank line whose first non-space
     * character is not {@code *}, else four spaces. */
    static String unit(String source) {
        int smallestSpaces = Integer.MAX_VALUE;
        // A tab at the start of any line decides at once, before any space run is measured.
        for (String line : source.split("\n", -1)) {
            if (line.startsWith("\t")) {
                return "\t";
            }
            int spaces = line.length() - RuntimeCompat.stringStripLeading(line).length();
            // Blank lines are skipped, so charAt(spaces) always lands on the first non-whitespace
            // character. Lines led by '*' are skipped, so a line such as " * text" cannot shrink
            // the unit to one space.
            if (spaces > 0 && !RuntimeCompat.stringIsBlank(line) && line.charAt(spaces) != '*') {
                smallestSpaces = Math.min(smallestSpaces, spaces);
            }
        }
        // Lines indented by 8 and 4 spaces give a four-space unit. With no qualifying line, the
        // result is TEMPLATE_UNIT.
        return smallestSpaces == Integer.MAX_VALUE ? TEMPLATE_UNIT : RuntimeCompat.stringRepeat(" ", smallestSpaces);
    }

    /** The run of tabs and spaces that begins the line containing offset {@code at}. */
    static String of(String source, int at) {
        int start = lineStart(source, at);
        int end = start;
        while (end < source.length() && (source.charAt(end) == ' ' || source.charAt(end) == '\t')) {
            end++;
        }
        return source.substring(start, end);
    }

    /** Whether the offset at which text is about to be inserted is preceded, within its own line,
     * by nothing but whitespace. */
    static boolean startsLine(String source, int at) {
        // Only the text between the line start and the offset is tested. An offset at a line start
        // gives an empty run, which counts as blank.
        return RuntimeCompat.stringIsBlank(source.substring(lineStart(source, at), at));
    }

    /** The offset just past the last newline before {@code at} — {@code 0} when the text read has
     * no earlier line break. */
    static int lineStart(String source, int at) {
        // At offset 0, lastIndexOf searches from -1 and yields -1, so the result is 0. In "ab\ncd"
        // at offset 4 it finds the newline at 2 and returns 3.
        return source.lastIndexOf('\n', at - 1) + 1;
    }

    /** Re-bases {@code code}'s continuation lines: up to {@code baseline}'s length of leading
     * whitespace is stripped from each and {@code indent} is prepended. The first line is kept as
     * is, spliced (backslash-continued) lines are emitted verbatim and blank lines become empty.
     * When {@code unit} is given and differs from {@link #TEMPLATE_UNIT}, each leading space run is
     * converted to that unit — one unit per {@link #TEMPLATE_UNIT} width, a shorter remainder kept
     * as spaces. */
    static String reindent(String code, String baseline, String indent, @Nullable String unit) {
        // The -1 limit keeps a trailing empty element, so a trailing newline in the code survives.
        String[] lines = code.split("\n", -1);
        StringBuilder out = new StringBuilder(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            out.append('\n');
            // The line after a backslash-ended line keeps its exact spacing and gets no indent.
            if (spliced(lines, i)) {
                out.append(line);
                continue;
            }
            if (RuntimeCompat.stringIsBlank(line)) {
                // The newline is already appended, so a blank line becomes an empty line with no
                // indent.
                continue;
            }
            int k = 0;
            // Characters are counted, not compared with the baseline. Any mix of tabs and spaces
            // up to the baseline's length is removed, and a line shallower than the baseline loses
            // only what it has.
            while (k < baseline.length() && k < line.length() && (line.charAt(k) == ' ' || line.charAt(k) == '\t')) {
                k++;
            }
            line = line.substring(k);
            if (unit != null && !unit.equals(TEMPLATE_UNIT)) {
                // With unit "\t", 10 leading spaces become two tabs plus two spaces: 10 / 4 = 2,
                // remainder 2.
                int leadingSpaces = line.length() - line.replaceFirst("^ +", "").length();
                String reunit = RuntimeCompat.stringRepeat(unit, leadingSpaces / TEMPLATE_UNIT.length())
                        + RuntimeCompat.stringRepeat(" ", leadingSpaces % TEMPLATE_UNIT.length());
                line = reunit + line.substring(leadingSpaces);
            }
            out.append(indent).append(line);
        }
        return out.toString();
    }

    /** The baseline to strip from a sample before reindenting: the shortest leading-whitespace run
     * among the continuation lines that are neither blank nor spliced (backslash-continued), so
     * every line keeps its indentation relative to the others. */
    static String baseline(String code) {
        @Nullable String baseline = null;
        String[] lines = code.split("\n", -1);
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (RuntimeCompat.stringIsBlank(line) || spliced(lines, i)) {
                continue;
            }
            // Measures only this line's leading tabs and spaces.
            String ws = of(line, 0);
            if (baseline == null || ws.length() < baseline.length()) {
                baseline = ws;
            }
        }
        // Empty when every continuation line is blank or spliced, or when the code has one line.
        return baseline == null ? "" : baseline;
    }

    /**
     * Callers pass i of at least 1, so lines[i - 1] always exists.
     */
    private static boolean spliced(String[] lines, int i) {
        return lines[i - 1].endsWith("\\");
    }
}
