/*
 * Helpers for the diagnostic panel: select picks one marker for the caret, lines splits its
 * message, rows wraps those lines with a caller-given function, and codexLine finds the line
 * starting with a label.
 */
package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import telretra.common.terminal.Marker;
import telretra.compat.RuntimeCompat;

/**
 * Marker selection and text row helpers for the diagnostic panel.
 */
public final class DiagnosticPanel {
    private DiagnosticPanel() {}

    /**
     * Prefers the first marker on the caret line, then the first error marker, then the first
     * marker; an empty list gives an empty Optional.
     */
    public static Optional<Marker> select(List<Marker> markers, int caretLine) {
        return RuntimeCompat.optionalOr(RuntimeCompat.optionalOr(markers.stream()
            .filter(marker -> marker.line() == caretLine)
            .findFirst(), () -> markers.stream()
                .filter(Marker::error)
                .findFirst()), () -> markers.stream().findFirst());
    }

    public static List<String> lines(Marker marker) {
        var lines = RuntimeCompat.listOf(marker.message().split("\n", -1));
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits to a, b, "" and the final
        // "" is dropped; a lone "" stays.
        if (lines.size() > 1 && lines.get(lines.size()-1).isEmpty())
            return lines.subList(0, lines.size()-1);
        return lines;
    }

    public static List<String> rows(List<String> lines,
            Function<String, List<String>> wrap) {
        List<String> rows = new ArrayList<>(lines.size());
        for (int index = 0; index < lines.size(); ++index) {
            var line = lines.get(index);
            // The first line and space-indented lines pass through unwrapped.
            if (index == 0 || line.startsWith(" "))
                rows.add(line);
            else
                rows.addAll(wrap.apply(line));
        }
        return RuntimeCompat.<String>listCopyOf(rows);
    }

    public static int codexLine(List<String> lines, String codexLabel) {
        for (int index = 0; index < lines.size(); ++index)
            if (lines.get(index).startsWith(codexLabel + " "))
                return index;
        return -1;
    }
}
