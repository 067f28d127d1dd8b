package telretra.editor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.BiFunction;

import telretra.common.mission.ReportData;
import telretra.compat.RuntimeCompat;

/**
 * The Graded Review's content, computed once from a {@link ReportData} snapshot.
 *
 * <p>{@link #build} walks the snapshot top to bottom into an ordered list of keyed {@link Line}s:
 * the star lines first (each earned or missed with its condition, and a Missed line on an
 * unmet cycles, source-lines or feature condition carries the player's actual on the following
 * line), then the cycle and tick numbers, on Success the reference line, the memory line (the
 * peak variant when the peak is non-zero), the test block, the anti block, the hint lines, and
 * on Success the unlock lines.
 *
 * <p>{@link #narration} flattens the heading and those same lines through a caller-supplied
 * renderer.
 */
public final class ReportModel
{
  /** All Graded Review keys live under this namespace. */
  public static final String PREFIX = "ui.telretra.report.";

  public static final String TITLE_KEY = PREFIX + "title";
  public static final String RETRY_KEY = PREFIX + "retry";
  public static final String HINT_KEY = PREFIX + "hint";
  public static final String PROCEED_KEY = PREFIX + "proceed";
  public static final String CODEX_KEY = PREFIX + "codex";
  public static final String SHOW_REFERENCE_KEY = PREFIX + "show_reference";
  public static final String HIDE_REFERENCE_KEY = PREFIX + "hide_reference";
  public static final String OFFER_KEY = "ui.telretra.hint.offer";
  public static final String NARRATION_KEY = PREFIX + "narration";

  /** A body line's role: plain text, an earned-star or player-won line, or a missed one. */
  public enum Emphasis
  {
    NORMAL, EARNED, MISSED
  }

  /** One content line: a translation key, its format arguments, and its emphasis. */
  public record Line(String key, List<Object> args, Emphasis emphasis)
  {
    /** Normalizes the arguments to an immutable copy. */
    public Line
    {
      args = RuntimeCompat.listCopyOf(args);
    }
  }

  /** The star condition prefix for a cycle bound. */
  private static final String CYCLES_CONDITION = "cycles";

  /** The star condition prefix for a source-line bound. */
  private static final String LINES_CONDITION = "source_lines";

  /** The per-feature star condition prefixes; the text after the colon names the feature. */
  private static final String USES_CONDITION = "uses:";
  private static final String CALLS_CONDITION = "calls:";

  private final ReportData data;
  private final List<Line> lines;

  private ReportModel(ReportData data)
  {
    this.data = data;
    // Lines are fixed here at construction, while heading keys and arguments are read from the
    // data on each call.
    this.lines = build(data);
  }

  public static ReportModel of(ReportData data)
  {
    return new ReportModel(data);
  }

  /** The heading key: the verdict, plus the "_place" variant when an emergency stop's region is "area". */
  public String headingKey()
  {
    var verdict = data.head().verdict().name().toLowerCase(Locale.ROOT);
    // Lowercasing with Locale.ROOT keeps the key stable under any default locale. For example,
    // EMERGENCY_STOP in region "area" gives "ui.telretra.report.heading.emergency_stop_place".
    return PREFIX + "heading." + verdict + (placedOutside() ? "_place" : "");
  }

  /** The heading key's arguments: the mission title, plus the region for any other emergency stop. */
  public List<Object> headingArgs()
  {
    // The region is an argument only when the "_place" variant is not used, so that variant always
    // receives the title alone.
    return data.head().verdict() == ReportData.Verdict.EMERGENCY_STOP && !placedOutside()
        ? RuntimeCompat.listOf(data.head().title(), data.head().region())
        : RuntimeCompat.listOf(data.head().title());
  }

  /** Whether this is an emergency stop whose region is "area". */
  private boolean placedOutside()
  {
    return data.head().verdict() == ReportData.Verdict.EMERGENCY_STOP && "area".equals(data.head().region());
  }

  public List<Line> lines()
  {
    return lines;
  }

  /** Whether the reference section is offered (success only). */
  public boolean referenceShown()
  {
    return data.head().verdict() == ReportData.Verdict.SUCCESS;
  }

  /** Whether a hint remains: fewer used than available. */
  public boolean hintAvailable()
  {
    return data.hints().used() < data.hints().count();
  }

  /** The reference source on success; empty otherwise. */
  public String referenceSource()
  {
    return referenceShown()
        ? data.reference()
        : "";
  }

  /** The terminal value carried by the report data. */
  public long terminal()
  {
    return data.terminal();
  }

  /** The line-by-line narration text, joined one sentence per rendered line. */
  public String narration(BiFunction<String, List<Object>, String> render)
  {
    var parts = new ArrayList<String>();
    parts.add(render.apply(headingKey(), headingArgs()));
    lines.forEach(line -> parts.add(render.apply(line.key(), line.args())));
    var said = new StringJoiner(" ");
    for (var part : parts) {
      String text = RuntimeCompat.stringStrip(part);
      // Blank renders are dropped so they produce no stray period or extra space.
      if (!text.isEmpty()) {
        // A period is added unless the text already ends in '.', '!', '?' or ':', so adjacent
        // lines read as separate sentences. For example, "Cycles: 42" becomes "Cycles: 42." while
        // "Done!" is kept as is.
        said.add(".!?:".indexOf(text.charAt(text.length() - 1)) < 0
            ? text + "."
            : text);
      }
    }
    return said.toString();
  }

  /** Whether a star condition is a single-word per-feature condition ("uses:" or "calls:"). */
  private static boolean isFeature(String condition)
  {
    // A condition containing a space, such as "uses:a or b", does not count, so it gets no
    // actual-feature line.
    return (condition.startsWith(USES_CONDITION) || condition.startsWith(CALLS_CONDITION)) && !condition.contains(" ");
  }

  /** The ordered line sequence, each section added only when present. */
  private static List<Line> build(ReportData data)
  {
    var lines = new ArrayList<Line>();
    var numbers = data.numbers();
    for (var star : data.stars()) {
      if (star.earned()) {
        lines.add(new Line(PREFIX + "star.earned", RuntimeCompat.listOf(star.id(), star.condition()), Emphasis.EARNED));
      } else {
        lines.add(new Line(PREFIX + "star.missed", RuntimeCompat.listOf(star.id(), star.condition()), Emphasis.MISSED));
        // These are prefix matches tested in order, and a condition matching none of them gets
        // only the Missed line.
        if (star.condition().startsWith(CYCLES_CONDITION)) {
          lines.add(new Line(PREFIX + "star.actual.cycles",
              RuntimeCompat.listOf(numbers.cycles()), Emphasis.MISSED));
        } else if (star.condition().startsWith(LINES_CONDITION)) {
          lines.add(new Line(PREFIX + "star.actual.lines",
              RuntimeCompat.listOf(numbers.sourceLines()), Emphasis.MISSED));
        } else if (isFeature(star.condition())) {
          // Everything after the first colon is the feature, so "calls:sqrt" gives "sqrt".
          var feature = star.condition().substring(star.condition().indexOf(':') + 1);
          lines.add(new Line(PREFIX + "star.actual.feature",
              RuntimeCompat.listOf(feature), Emphasis.MISSED));
        }
      }
    }
    lines.add(new Line(PREFIX + "numbers", RuntimeCompat.listOf(numbers.cycles(), numbers.ticks()), Emphasis.NORMAL));
    if (data.head().verdict() == ReportData.Verdict.SUCCESS) {
      // A reference cycle count of -1 selects the argument-less "unknown" line instead of the
      // numbers.
      lines.add(numbers.refCycles() == -1L ? new Line(PREFIX + "reference.unknown", RuntimeCompat.listOf(), Emphasis.NORMAL)
          : new Line(PREFIX + "reference",
          RuntimeCompat.listOf(numbers.refCycles(), numbers.refTicks()), Emphasis.NORMAL));
    }
    // A zero peak selects the plain memory line with no arguments.
    lines.add(numbers.memoryPeakBytes() == 0L
        ? new Line(PREFIX + "memory", RuntimeCompat.listOf(), Emphasis.NORMAL)
        : new Line(PREFIX + "memory.peak",
        RuntimeCompat.listOf(numbers.memoryPeakBytes()), Emphasis.NORMAL));
    // With no tests, neither the header nor any test lines appear.
    if (!data.tests().isEmpty()) {
      lines.add(new Line(PREFIX + "tests", RuntimeCompat.listOf(), Emphasis.NORMAL));
      // Hidden tests never get their own lines and are summed into a single count instead, such as
      // 2 passed of 3.
      int hidden = 0;
      int hiddenPassed = 0;
      for (var test : data.tests()) {
        if (test.hidden()) {
          hidden++;
          hiddenPassed += test.succeeded() ? 1 : 0;
        } else {
          lines.add(new Line(PREFIX + (test.succeeded() ? "test.passed" : "test.failed"),
              RuntimeCompat.listOf(test.id()), test.succeeded() ? Emphasis.EARNED : Emphasis.MISSED));
        }
      }
      // The hidden summary appears only if at least one test is hidden.
      if (hidden > 0) {
        lines.add(new Line(PREFIX + "test.hidden", RuntimeCompat.listOf(hiddenPassed, hidden), Emphasis.NORMAL));
      }
    }
    for (var anti : data.antis()) {
      // An entry already under the reason namespace is used directly as a key. Any other non-empty
      // entry becomes the argument of the generic anti key, and empty entries are skipped.
      if (anti.startsWith(PREFIX + "reason.")) {
        lines.add(new Line(anti, RuntimeCompat.listOf(), Emphasis.NORMAL));
      } else if (!anti.isEmpty()) {
        lines.add(new Line(PREFIX + "anti", RuntimeCompat.listOf(anti), Emphasis.NORMAL));
      }
    }
    // The offer line can appear only inside the hint block, so it never shows when the count is
    // zero.
    if (data.hints().count() > 0) {
      lines.add(new Line(PREFIX + "hints", RuntimeCompat.listOf(data.hints().used(), data.hints().count()), Emphasis.NORMAL));
      if (data.hints().offered()) {
        lines.add(new Line(OFFER_KEY, RuntimeCompat.listOf(), Emphasis.NORMAL));
      }
    }
    if (data.head().verdict() == ReportData.Verdict.SUCCESS) {
      for (var unlock : data.unlocks()) {
        lines.add(new Line(PREFIX + "unlock", RuntimeCompat.listOf(unlock), Emphasis.EARNED));
      }
    }
    // The returned list is what lines() hands out, with no further copy.
    return RuntimeCompat.listCopyOf(lines);
  }
}
