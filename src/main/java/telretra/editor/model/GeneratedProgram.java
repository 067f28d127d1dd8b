/*
 * Builds C source text while counting lines in written: it emits whole step functions while one
 * more still fits beside main, then pads main with statements until the count reaches the
 * requested length.
 */
package telretra.editor.model;

/**
 * A generated program of a given length, loaded into the editor when the
 * {@code telretra.editor.benchLines} property asks for one, to measure the editor on large files.
 */
public final class GeneratedProgram {

    /** Statements per generated function, so the text has many foldable regions. */
    private static final int BODY = 8;

    private GeneratedProgram() {
    }

    /** A valid C program of exactly {@code lines} lines (at least the few {@code main} takes). */
    public static String of(int lines) {
        StringBuilder out = new StringBuilder("#include <stdio.h>\n");
        // Lines emitted so far; the include line is the first.
        int written = 1;
        int functions = 0;
        // Each function takes its head, its statements, its return and its closing brace.
        while (lines - written - 5 >= BODY + 4) {
            out.append("\nint step").append(functions).append("(int x) {\n");
            for (int i = 0; i < BODY; i++) {
                out.append("    x = x * ").append(i + 2).append(" + ").append(i).append(";\n");
            }
            out.append("    return x;\n}\n");
            written += BODY + 4;
            functions++;
        }
        out.append("\nint main(void) {\n    int total = 0;\n");
        written += 3;
        // For lines = 20, one function brings written to 13 and main's head to 16. Two statements
        // bring it to 18, and the return and the brace make 20. Calls to the step functions come
        // first; total++ fills the rest.
        for (int i = 0; written < lines - 2; i++, written++) {
            out.append(i < functions ? "    total += step" + i + "(" + i + ");\n" : "    total++;\n");
        }
        out.append("    return total;\n}");
        return out.toString();
    }
}
