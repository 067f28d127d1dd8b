package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.debug.BlackBoxData;
import telretra.compat.RuntimeCompat;

/// Text rows for the black box screen: title, controls, the cause line,
/// detail, call stack, variables, counters and a trace window.
public record BlackBoxModel(BlackBoxData box, CallStackModel stack) {

  public BlackBoxModel(BlackBoxData box, CallStackModel stack) {
    this.box = box;
    this.stack = stack;
  }

  public static BlackBoxModel of(BlackBoxData box) {
    return new BlackBoxModel(box, CallStackModel.of(box));
  }

  public BlackBoxModel select(int index) {
    return new BlackBoxModel(box, stack.select(index));
  }

  public BlackBoxData box() {
    return box;
  }

  public CallStackModel stack() {
    return stack;
  }

  /// Translation keys used by the black box screen.
  public static final String TITLE_KEY = "ui.telretra.blackbox.title";
  public static final String CONTROLS_KEY = "ui.telretra.blackbox.controls";
  public static final String REPORT_KEY = "ui.telretra.blackbox.report";
  public static final String TRACE_KEY = "ui.telretra.blackbox.trace";
  public static final String OPENED_PREFIX = "ui.telretra.blackbox.opened.";
  public static final String VIEW_KEY = "ui.telretra.blackbox.narration.view";
  public static final String EDGE_KEY = "ui.telretra.blackbox.narration.edge";
  public static final String HIDDEN_KEY = "ui.telretra.blackbox.narration.hidden";

  /// Detail lines shown under the cause line.
  static final int DETAIL_ROWS = 12;
  /// Trace: minimum rows always kept for context.
  static final int TRACE_ROWS = 3;

  /// The cause line: the viewed step, or what opened the box; for an
  /// overheat, the loop's span and tick count.
  public Row announcement() {
    // A viewed past step replaces the cause line, whatever opened the box.
    if (box.viewIndex() >= 0) {
      return Row.key(Style.HEADING, VIEW_KEY, Integer.toString(box.line()));
    }
    BlackBoxData.LoopSpan loop = box.loop();
    return switch (box.cause()) {
      case FAULTED ->
          Row.key(Style.FAULT, "ui.telretra.blackbox.opened.fault", box.code(), Integer.toString(box.line()));
      case PAUSED, STEP, SNAPSHOT ->
          Row.key(Style.HEADING, "ui.telretra.blackbox.opened.step", Integer.toString(box.line()));
      case BREAKPOINT ->
          Row.key(Style.HEADING, "ui.telretra.blackbox.opened.breakpoint", Integer.toString(box.line()));
      case OVERHEATED ->
          Row.key(Style.WARNING, "ui.telretra.blackbox.opened.overheated",
              Integer.toString(loop.from()), Integer.toString(loop.to()), Integer.toString(loop.ticks()));
    };
  }

  /// The priority the cause line is announced with.
  public Announcer.Priority priority() {
    if (box.viewIndex() >= 0) return Announcer.Priority.STEP;
    return switch (box.cause()) {
      case FAULTED, OVERHEATED -> Announcer.Priority.FAULT;
      case PAUSED, BREAKPOINT -> Announcer.Priority.PAUSE;
      case STEP, SNAPSHOT -> Announcer.Priority.STEP;
    };
  }

  public record Row(Style style, String prefix, String key, List<String> arguments) {
    public Row {
      // The copy is unmodifiable and List.copyOf throws on a null list or null element.
      arguments = List.copyOf(arguments);
    }

    /// Plain text rows carry no key.
    static Row text(Style style, String text) {
      // The text travels in the prefix; an empty key marks the row as plain text.
      return new Row(style, text, "", List.of());
    }

    static Row key(Style style, String key, String... arguments) {
      return new Row(style, "", key, List.of(arguments));
    }
  }
  public enum Style { TITLE, HEADING, FAULT, WARNING, TEXT, SELECTED, GREYED, VIEWED, FOCUSED }

  /// Every row the screen shows, in order, with no variable focused.
  public List<Row> rows(boolean reportHeld, int traceCapacity) {
    return rows(reportHeld, traceCapacity, -1);
  }

  /// Every row the screen shows, in order. [variable] is the index of the
  /// focused variable, or -1 for none; trace lines that cannot be
  /// restored are shown greyed.
  public List<Row> rows(boolean reportHeld, int traceCapacity, int variable) {
    ArrayList<Row> rows = new ArrayList<>();
    rows.add(Row.key(Style.TITLE, TITLE_KEY));
    rows.add(Row.key(Style.HEADING, CONTROLS_KEY));
    if (reportHeld) rows.add(Row.key(Style.HEADING, REPORT_KEY));
    rows.add(announcement());
    // Blank lines are dropped before the limit, so up to DETAIL_ROWS non-blank lines are shown.
    RuntimeCompat.stringLines(box.detail()).filter(line -> !RuntimeCompat.stringIsBlank(line)).limit(DETAIL_ROWS).forEach(line -> rows.add(Row.text(Style.TEXT, line)));
    rows.add(Row.key(Style.HEADING, "ui.telretra.debug.stack.title"));
    for (CallStackModel.Row frame : stack.rows()) rows.add(Row.key(frame.selected() ? Style.SELECTED : Style.TEXT, "ui.telretra.debug.stack.frame", frame.function(), frame.file(), Integer.toString(frame.line())));
    rows.add(Row.key(Style.HEADING, "ui.telretra.debug.variables.title"));
    boolean announced = false;
    java.util.List<VariablesModel.Row> locals = stack.variables().rows();
    for (int index = 0; index < locals.size(); index++) {
      VariablesModel.Row row = locals.get(index);
      // The globals heading is added once, just before the first global row; if no row is global
      // it never appears.
      if (row.global() && !announced) {
        rows.add(Row.key(Style.HEADING, "ui.telretra.debug.variables.globals"));
        announced = true;
      }
      boolean focused = index == variable;
      // Prefixes appear only while some variable is focused; the two spaces keep unfocused names
      // aligned with the arrow.
      String prefix = variable < 0 ? "" : (focused ? "\u25B6 " : "  ");
      Style style = focused ? Style.FOCUSED : Style.TEXT;
      String text = prefix + row.typeSpelling() + " " + row.name() + " = ";
      // Uninitialised rows keep the declaration text as the prefix and take their value wording
      // from the key.
      if (row.uninitialised()) rows.add(new Row(style, text, "ui.telretra.debug.variables.uninitialised", List.of()));
      else if (row.targetKey().isEmpty()) rows.add(Row.text(style, text + row.value()));
      else rows.add(new Row(style, text + row.value() + " ", row.targetKey(), row.targetArguments()));
    }
    rows.add(Row.key(Style.HEADING, "ui.telretra.debug.counters.title"));
    for (CountersModel.Row counter : CountersModel.of(box).rows()) rows.add(new Row(Style.TEXT, "", counter.key(), counter.arguments()));
    rows.add(Row.key(Style.HEADING, TRACE_KEY));
    // The trace gets whatever capacity is left after the rows above, but never fewer than
    // TRACE_ROWS. With capacity 40 and 30 rows so far it shows 10 lines; with capacity 20 and 30
    // rows it still shows 3.
    for (TraceModel.Row line : TraceModel.of(box).window(Math.max(TRACE_ROWS, traceCapacity - rows.size()))) {
      Style style = line.viewed() ? Style.VIEWED : (line.restorable() ? Style.TEXT : Style.GREYED);
      String prefix = line.viewed() ? "\u25B6 " : (line.restorable() ? "  " : "\u00B7 ");
      rows.add(Row.text(style, prefix + line.text()));
    }
    return rows;
  }

  /// Whether the trace step before the current position can be restored.
  public boolean canRewind() {
    // A negative view index means no past step is viewed, so the position is just past the last
    // trace entry. With 5 entries that checks entry 4.
    int position = box.viewIndex() < 0 ? box.trace().size() : box.viewIndex();
    return position > 0 && box.trace().get(position - 1).restorable();
  }

  /// Whether a past step is being viewed, so there is a way forward.
  public boolean canForward() {
    return box.viewIndex() >= 0;
  }

  /// Whether the other model shows the same cause, viewed step, file and line.
  public boolean samePlace(BlackBoxModel other) {
    BlackBoxData next = other.box();
    return box.cause() == next.cause() && box.viewIndex() == next.viewIndex() && box.sourceId() == next.sourceId() && box.line() == next.line();
  }

  /// The selected frame's file, or the boxed file when the frame has no
  /// source.
  public String file() {
    // A negative frame source id means the frame has no file, so the boxed file is used. line()
    // follows the same rule.
    return path(stack.sourceId() >= 0 ? stack.sourceId() : box.sourceId());
  }
  public int line() {
    return stack.sourceId() >= 0 ? stack.line() : box.line();
  }

  /// The file of the hot loop span, empty when there is none.
  public String loopFile() {
    // A tick count of zero means no hot loop was recorded.
    return box.loop().ticks() == 0 ? "" : path(box.loop().sourceId());
  }

  private String path(int id) {
    // An id outside the source list yields an empty path rather than an exception.
    return id >= 0 && id < box.sources().size() ? box.sources().get(id) : "";
  }
}
