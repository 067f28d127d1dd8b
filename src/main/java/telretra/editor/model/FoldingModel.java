/*
 * Tracks foldable line regions and which of them are folded, both keyed by head line. setRegions
 * loads regions from the editing service's ranges, and toggle, unfold and foldAll change the
 * folds. visibleLines, hiddenBy and step tell the editor which lines show and where the caret may
 * move. shift carries both structures through edits so folds survive typing, and the folded set
 * only ever holds heads of regions that exist.
 */
package telretra.editor.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;

import telretra.lang.edit.Range;

/**
 * The foldable regions of a text and which of them are folded. A region is headed on its first
 * line and, when folded, hides the lines after it up to its last line; regions do not nest (the
 * editing service folds function bodies). Lines are zero-based.
 */
public final class FoldingModel {

    /** Every region: head line to last line, the last always below the head. */
    private final TreeMap<Integer, Integer> regions = new TreeMap<>();
    /** The heads of the folded regions. */
    private final Set<Integer> folded = new HashSet<>();

    /**
     * Replaces the regions with those of {@code ranges} that span more than one line. A region
     * whose head was folded stays folded.
     */
    public void setRegions(List<Range> ranges) {
        regions.clear();
        for (Range range : ranges) {
            int head = range.start().line();
            int last = range.end().line();
            // Single-line ranges are skipped, and a range whose head or last line falls inside a
            // region already kept is dropped, so ranges 2 to 8 then 5 to 10 keep only 2 to 8.
            if (last > head && regionAt(head).isEmpty() && regionAt(last).isEmpty()) {
                regions.put(head, last);
            }
        }
        // Folds survive by head line: a fold stays when a new region starts on the same line and
        // goes otherwise.
        folded.retainAll(regions.keySet());
    }

    /** Drops every region and fold. */
    public void clear() {
        regions.clear();
        folded.clear();
    }

    /** Whether a region is headed on {@code line}. */
    public boolean isFoldable(int line) {
        return regions.containsKey(line);
    }

    /** Whether the region headed on {@code line} is folded. */
    public boolean isFolded(int line) {
        return folded.contains(line);
    }

    /** Folds or reveals the region headed on {@code line}. */
    public void toggle(int line) {
        // A successful remove means the region was folded and is now shown; otherwise it folds
        // only if a region is headed there, so toggling an ordinary line does nothing.
        if (!folded.remove(line) && regions.containsKey(line)) {
            folded.add(line);
        }
    }

    /** Reveals the region headed on {@code line}. */
    public void unfold(int line) {
        folded.remove(line);
    }

    /** Folds every region, or reveals them all. */
    public void foldAll(boolean fold) {
        folded.clear();
        if (fold) {
            folded.addAll(regions.keySet());
        }
    }

    /** The head of the region {@code line} lies in, its head line included. */
    public OptionalInt regionAt(int line) {
        Map.Entry<Integer, Integer> region = regions.floorEntry(line);
        return region != null && line <= region.getValue() ? OptionalInt.of(region.getKey()) : OptionalInt.empty();
    }

    /** The head of the folded region that hides {@code line}, if one does. */
    public OptionalInt hiddenBy(int line) {
        OptionalInt head = regionAt(line);
        // The head line itself is never hidden; only the lines after a folded head are.
        return head.isPresent() && head.getAsInt() < line && folded.contains(head.getAsInt())
                ? head : OptionalInt.empty();
    }

    /** The last line of the last region. */
    public OptionalInt lastRegionEnd() {
        return regions.isEmpty() ? OptionalInt.empty() : OptionalInt.of(regions.lastEntry().getValue());
    }

    /** The lines no fold hides, in order, of a text of {@code lineCount} lines. */
    public List<Integer> visibleLines(int lineCount) {
        List<Integer> lines = new ArrayList<>(lineCount);
        for (int line = 0; line < lineCount; line++) {
            lines.add(line);
            // At a folded head the loop jumps to the region's last line and the increment resumes
            // after it; 10 lines with 2 to 5 folded give 0, 1, 2, 6, 7, 8, 9.
            Integer last = folded.contains(line) ? regions.get(line) : null;
            if (last != null) {
                line = last;
            }
        }
        return lines;
    }

    /**
     * The visible line {@code delta} visible lines away from {@code line}; {@code line} itself when
     * there is no visible line that way.
     */
    public int step(int line, int delta, int lineCount) {
        int at = line;
        // A zero delta runs no steps and returns line unchanged.
        int direction = Integer.signum(delta);
        for (int moved = 0; moved < Math.abs(delta); moved++) {
            int next = at + direction;
            // Hidden lines are passed over, so each step lands on a visible line; with 2 to 5
            // folded, one step down from 2 lands on 6.
            while (next >= 0 && next < lineCount && hiddenBy(next).isPresent()) {
                next += direction;
            }
            // Running off either end stops early and leaves at on the last visible line reached.
            if (next < 0 || next >= lineCount) {
                break;
            }
            at = next;
        }
        return at;
    }

    /**
     * Moves the regions after an edit on {@code line} that replaced {@code removed} line breaks with
     * {@code inserted} ones: lines below the edit move with the text, regions headed inside the
     * removed lines go.
     */
    public void shift(int line, int removed, int inserted) {
        int delta = inserted - removed;
        TreeMap<Integer, Integer> moved = new TreeMap<>();
        Set<Integer> movedFolds = new HashSet<>();
        regions.forEach((head, last) -> {
            // Regions headed on the removed lines below line are dropped, along with their folds.
            if (head > line && head <= line + removed) {
                return;
            }
            // Heads at or above the edited line stay put; heads below the removed span move by
            // delta.
            int newHead = head > line ? head + delta : head;
            // A last line past the removed span moves by delta; one inside the span is cut to line
            // plus inserted, the edit's new end.
            int newLast = last > line + removed ? last + delta : Math.min(last, line + inserted);
            // A region squeezed to a single line or less is dropped.
            if (newLast > newHead) {
                moved.put(newHead, newLast);
                // The fold follows its head to the head's new line.
                if (folded.contains(head)) {
                    movedFolds.add(newHead);
                }
            }
        });
        // Both structures are rebuilt from fresh copies because the keys change during the walk.
        regions.clear();
        regions.putAll(moved);
        folded.clear();
        folded.addAll(movedFolds);
    }
}
