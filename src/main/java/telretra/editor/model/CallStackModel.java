package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.Numbers;
import telretra.common.debug.BlackBoxData;
import telretra.compat.RecordInfo;

/**
 * The debug call-stack and variable panes as one model over a
 * {@link BlackBoxData} snapshot. The recorded frames are listed in reverse
 * order, with the frames of the hidden {@code __telretra_} entry left out.
 *
 * <p>Selecting a row picks the variable scope: the {@linkplain #variables()
 * view} of the selected frame plus the globals, and the {@linkplain #line()
 * highlighted source line} / {@linkplain #sourceId() source}.
 */
@RecordInfo({"frames", "sources", "globals", "selected"})
public record CallStackModel(
    List<BlackBoxData.Frame> frames, List<String> sources,
    List<BlackBoxData.Variable> globals, int selected) {

  /** The i18n key of the call-stack panel title. */
  public static final String TITLE_KEY = "ui.telretra.debug.stack.title";
  /** The i18n key of a frame row label. */
  public static final String FRAME_KEY = "ui.telretra.debug.stack.frame";
  /** Function-name prefix of the synthetic entry frames hidden from the stack. */
  static final String ENTRY_STUB = "__telretra_";

  /** Copies the lists and clamps the selection into the frame range. */
  public CallStackModel {
    frames = List.copyOf(frames);
    sources = List.copyOf(sources);
    globals = List.copyOf(globals);
    // An empty stack keeps 0, and no accessor below reads get(selected) without first checking
    // isEmpty. Otherwise out-of-range values pin to an end: 7 over three frames becomes 2, and -1
    // becomes 0.
    selected = frames.isEmpty() ? 0 : Numbers.clamp(selected, 0, frames.size() - 1);
  }

  /** One displayed frame row. */
  @RecordInfo({"function", "file", "line", "selected"})
  public record Row(String function, String file, int line, boolean selected) {}

  /** Builds the model from one snapshot, reversing the frame order. */
  public static CallStackModel of(BlackBoxData box) {
    var frames = new ArrayList<BlackBoxData.Frame>();
    for (int i = box.frames().size() - 1; i >= 0; i--) {
      var f = box.frames().get(i);
      // Stub frames are dropped after the reversal, so model indices do not line up with snapshot
      // indices.
      if (!f.function().startsWith(ENTRY_STUB)) {
        frames.add(f);
      }
    }
    // The selection starts on row 0, the last non-stub frame in recorded order.
    return new CallStackModel(frames, box.sources(), box.globals(), 0);
  }

  /** The display rows, in model order. */
  public List<Row> rows() {
    var rows = new ArrayList<Row>(frames.size());
    for (int i = 0; i < frames.size(); i++) {
      var f = frames.get(i);
      // A source id outside the source list gives an empty file name rather than an exception.
      var file = f.sourceId() >= 0 && f.sourceId() < sources.size()
          ? sources.get(f.sourceId()) : "";
      rows.add(new Row(f.function(), file, f.line(), i == selected));
    }
    return rows;
  }

  /** This model with another stack entry selected. */
  public CallStackModel select(int index) {
    return new CallStackModel(frames, sources, globals, index);
  }

  /** The variable pane for the selected frame (an empty frame when the
   *  stack is empty). */
  public VariablesModel variables() {
    if (frames.isEmpty()) {
      // A placeholder frame keeps the globals visible when no frame is recorded.
      return VariablesModel.of(new BlackBoxData.Frame("", 0, 0, java.util.List.of()), globals);
    }
    return VariablesModel.of(frames.get(selected), globals);
  }

  /** The highlighted source line of the selected frame. */
  public int line() {
    return frames.isEmpty() ? 0 : frames.get(selected).line();
  }

  /** The source id of the selected frame. */
  public int sourceId() {
    // -1 means there is no source, since no frame can be selected.
    return frames.isEmpty() ? -1 : frames.get(selected).sourceId();
  }
}
