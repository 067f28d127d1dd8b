/*
 * Turns a debug black box's counters into rows of translation keys and arguments. of() pulls
 * cycles, peak memory and the call list from the box. The constructor drops calls whose function
 * starts with "__telretra_" and sorts the rest by descending count, then by function name. rows()
 * then emits cycles, memory and a calls heading, followed by either a single none row or one row
 * per call carrying the function and its count.
 */
package telretra.editor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telretra.common.debug.BlackBoxData;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Debug box counters laid out as rows of translation keys.
 */
@RecordInfo({"cycles", "memoryPeakBytes", "calls"})
public record CountersModel (long cycles, long memoryPeakBytes, List<BlackBoxData.Call> calls) {
    public static final String TITLE_KEY = "ui.telretra.debug.counters.title";
    public static final String CYCLES_KEY = "ui.telretra.debug.counters.cycles";
    public static final String MEMORY_KEY = "ui.telretra.debug.counters.memory_peak";
    public static final String CALLS_KEY = "ui.telretra.debug.counters.calls";
    public static final String CALL_KEY = "ui.telretra.debug.counters.call";
    public static final String CALLS_NONE_KEY = "ui.telretra.debug.counters.calls_none";

    @RecordInfo({"key", "arguments"})
    public record Row (String key, List<String> arguments) {
        public Row(String key, List<String> arguments) {
            arguments = RuntimeCompat.listCopyOf(arguments);
            this.key=key; this.arguments=arguments;
        }
    }

    // The calls list is rebuilt before it is assigned, so the stored list is always filtered and
    // sorted; for example c×5, b×3, a×3 is stored as c, a, b because equal counts fall back to
    // name order.
    public CountersModel(long cycles, long memoryPeakBytes, List<BlackBoxData.Call>calls) {
        // Internal calls are hidden; the rest are ordered by count, then by name
        calls = RuntimeCompat.<BlackBoxData.Call>streamToList(calls.stream()
                .filter(c -> !c.function().startsWith("__telretra_"))
                .sorted(Comparator.comparingInt(BlackBoxData.Call::count).reversed()
                        .thenComparing(BlackBoxData.Call::function)));
        this.cycles=cycles;
        this.memoryPeakBytes=memoryPeakBytes;
        this.calls=calls;
    }

    public static CountersModel of(BlackBoxData box) {
        var counters = box.counters();
        return new CountersModel(
            counters.cycles(),
            counters.memoryPeakBytes(),
            counters.calls());
    }

    public List<Row> rows() {
        var rows = new ArrayList<Row>();
        var cyclesText = Long.toString(cycles);
        rows.add(new Row(CYCLES_KEY, RuntimeCompat.listOf(cyclesText)));
        var memoryText = Long.toString(memoryPeakBytes);
        rows.add(new Row(MEMORY_KEY, RuntimeCompat.listOf(memoryText)));
        rows.add(new Row(CALLS_KEY, RuntimeCompat.listOf()));
        // The calls heading row is always added; the none row follows it only when filtering left
        // no calls, so the heading never stands alone.
        if (calls.isEmpty())
            rows.add(new Row(CALLS_NONE_KEY, RuntimeCompat.listOf()));
        for (var call : calls) {
            var function = call.function();
            var count = Integer.toString(call.count());
            rows.add(new Row(CALL_KEY, RuntimeCompat.listOf(function, count)));
        }
        return rows;
    }
}
