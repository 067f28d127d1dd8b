/*
 * Rebuilds display rows from the box's trace on every call and cuts a window from them. viewIndex
 * links the two: it marks the viewed row, and when it is non-negative it sets the window's last
 * row.
 */
package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.debug.BlackBoxData;

/**
 * The execution trace of a black box as text rows: each step's file and line, indented by its
 * call depth, with the viewed step marked.
 *
 * @param box the captured box
 */
public record TraceModel(BlackBoxData box) {

    /**
     * One trace step.
     *
     * @param text the step as shown, such as {@code "  main.c:12"}
     * @param viewed whether it is the step being viewed
     * @param restorable whether the machine can be rewound to it
     */
    public record Row(String text, boolean viewed, boolean restorable) {
    }

    public static TraceModel of(BlackBoxData box) {
        return new TraceModel(box);
    }

    /** Every step, oldest first. */
    public List<Row> rows() {
        List<BlackBoxData.Line> trace = box.trace();
        List<String> sources = box.sources();
        List<Row> rows = new ArrayList<>(trace.size());
        for (int i = 0; i < trace.size(); i++) {
            BlackBoxData.Line step = trace.get(i);
            // Source ids outside the sources list, whether negative or too large, show as ?
            // instead of failing.
            String file = step.sourceId() >= 0 && step.sourceId() < sources.size() ? sources.get(step.sourceId()) : "?";
            String text = "  ".repeat(Math.max(0, step.depth())) + file + ":" + step.line();
            rows.add(new Row(text, i == box.viewIndex(), step.restorable()));
        }
        return rows;
    }

    /**
     * At most {@code size} consecutive steps: those ending at the viewed step, or the latest ones
     * when no past step is viewed.
     */
    public List<Row> window(int size) {
        List<Row> rows = rows();
        // With 10 rows, viewIndex 3 and size 5, end is 4 and start is 0, giving rows 0 to 3. With
        // viewIndex -1, end is 10 and start is 5. A viewIndex past the end is clamped to the row
        // count.
        int end = box.viewIndex() >= 0 ? Math.min(rows.size(), box.viewIndex() + 1) : rows.size();
        // A negative size counts as zero, giving an empty window.
        int start = Math.max(0, end - Math.max(0, size));
        // copyOf detaches the result from the freshly built rows list and makes it unmodifiable.
        return List.copyOf(rows.subList(start, end));
    }
}
