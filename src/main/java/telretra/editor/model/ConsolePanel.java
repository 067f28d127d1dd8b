package telretra.editor.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.compat.RecordInfo;

/**
 * The console panel: captured stdout/stderr plus the echoed stdin lines,
 * appended over time, with scrolling and a read cursor over the log. A
 * {@linkplain #shared() shared instance} is available alongside
 * independently built panels.
 *
 * <p>The log is bounded by characters, not lines: a per-line cap cannot bound
 * one very long newline-free line. At the ceiling the oldest lines are
 * evicted, so one oversized line can briefly push out the whole log —
 * erosion, never a crash.
 */
public final class ConsolePanel {

  /** The character ceiling of the stored log. */
  public static final int MAX_CHARS = 65536;

  /** The kind of one console line. */
  public enum Kind {
    /** A program's stdout line. */
    STDOUT,
    /** A program's stderr line. */
    STDERR,
    /** The user's stdin echo. */
    STDIN
  }

  /** One console line: its text and its {@linkplain Kind kind}. */
  @RecordInfo({"text", "kind"})
  public record Line(String text, Kind kind) {}

  private static final ConsolePanel SHARED = new ConsolePanel();

  private final Deque<Line> lines = new ArrayDeque<>();
  /** Character count of every stored line, kept in step by {@link #push} /
   *  eviction so the eviction check is constant-time. */
  private int chars;
  /** The kind a run of {@code append} chunks is still landing in, or
   *  {@code null} when no line is open. A chunk continues that line only when
   *  its own kind agrees — otherwise the open line closes first. */
  private @Nullable Kind open;
  /** Stderr lines closed but not yet taken by {@link #takeStderr()}. */
  private final Deque<Line> unreadStderr = new ArrayDeque<>();
  /** Whether input is awaited right now; gates the input box. */
  private boolean awaiting;
  /** Rows scrolled above the newest view; zero means pinned to newest. */
  private int scroll;
  /** Logical offset from the newest line while read mode inspects old
   *  logs; -1 follows new output. */
  private int reading = -1;

  /** Creates an empty console. */
  @SuppressFBWarnings(value = "SING_SINGLETON_HAS_NONPRIVATE_CONSTRUCTOR", justification = "not a singleton: the shared panel is a convenience, tests build their own")
  public ConsolePanel() {}

  /** The shared panel. */
  @SuppressFBWarnings(value = "MS_EXPOSE_REP", justification = "one panel per client by design; the receiver appends, the screen reads")
  public static ConsolePanel shared() {
    return SHARED;
  }

  /**
   * Appends one captured chunk — a full line or a newline-free fragment. A
   * chunk of the same {@linkplain Kind kind} as the open line extends it; a
   * chunk of a different kind closes the open line and opens a new one.
   * Embedded newlines split lines.
   */
  public void append(String text, boolean stderr) {
    var kind = stderr ? Kind.STDERR : Kind.STDOUT;
    if (open != kind) {
      close(); // a stream change opens a new ribbon
    }
    int start = 0;
    // Empty text runs no iteration, though a kind change above has still closed the open line. A
    // trailing newline ends the loop without pushing an empty line. For example, "ab\ncd" closes
    // "ab" and leaves "cd" open.
    while (start < text.length()) {
      int nl = text.indexOf('\n', start);
      int end = nl < 0 ? text.length() : nl;
      var piece = text.substring(start, end);
      if (open == kind) {
        // Because push never evicts the newest line, the last line here is the open one. Its count
        // is subtracted so the re-pushed, longer line is counted only once.
        var prev = lines.removeLast();
        chars -= prev.text().length(); // about to re-add the extended line
        piece = prev.text() + piece;
      }
      push(new Line(piece, kind));
      open = kind;
      if (nl >= 0) {
        close(); // newline ends the line
      }
      // This skips the newline. At the end of the text it passes the length and ends the loop.
      start = end + 1;
    }
  }

  /** Echoes a user-submitted stdin line. */
  public void submit(String line) {
    close(); // the echo is its own line, even after a promptless write
    push(new Line(line, Kind.STDIN));
  }

  /** Ends the open line: a closed stderr line is kept for
   *  {@link #takeStderr()}. */
  private void close() {
    if (open == Kind.STDERR) {
      // An open line has always been pushed and is still last, so this keeps the finished stderr
      // line.
      unreadStderr.addLast(lines.getLast());
    }
    open = null;
  }

  /** Every line in order. */
  public List<Line> lines() {
    // This returns a copy, so callers and visible() work on a snapshot that later appends do not
    // change.
    return List.copyOf(lines);
  }

  /** Drops all lines (and the scroll, read-cursor and unread-stderr state). */
  public void clear() {
    lines.clear();
    // The character count must return to zero along with the deque, or eviction would fire on a
    // nearly empty log.
    chars = 0;
    open = null;
    unreadStderr.clear();
    scroll = 0;
    reading = -1;
  }

  /**
   * The stderr lines closed since the last call, oldest first, consuming
   * them.
   */
  public List<Line> takeStderr() {
    var taken = List.copyOf(unreadStderr);
    unreadStderr.clear();
    return taken;
  }

  /**
   * Records whether input is awaited, returning {@code true} only on the
   * rising edge.
   */
  public boolean awaiting(boolean nowAwaiting) {
    // Only a false-to-true change reports true. Repeated true calls return false.
    boolean became = nowAwaiting && !awaiting;
    awaiting = nowAwaiting;
    return became;
  }

  /** Whether the input box is live: only while input is awaited. */
  public boolean inputEnabled() {
    return awaiting;
  }

  /** Rows scrolled above the newest view (0 = pinned to latest). */
  public int scroll() {
    return scroll;
  }

  /**
   * Scrolls the console log: positive deltas scroll back to older lines,
   * negative toward newest; clamped so the view never scrolls past either end.
   */
  public void scrollBy(int delta, int visibleRows) {
    // With 10 lines and 4 visible rows, scroll ranges over 0..6, so the oldest view still fills
    // the window. Having fewer lines than rows pins it to 0.
    int max = Math.max(0, lines.size() - visibleRows);
    scroll = Numbers.clamp(scroll + delta, 0, max);
  }

  /**
   * The lines currently in view for a {@code rows}-row window, honoring the
   * scroll offset; a stale offset over a shrunken log shows the top of the log.
   */
  public List<Line> visible(int rows) {
    var all = lines();
    // Scroll counts back from the newest line. With 10 lines, scroll 2 and 4 rows, this shows
    // indices 4 to 7.
    int end = Math.max(0, all.size() - scroll);
    return all.subList(Math.max(0, end - rows), end);
  }

  /**
   * Moves the read cursor by {@code delta} lines (positive toward older
   * lines), clamped to the log, and scrolls so the cursor line is in view.
   *
   * @return the line under the cursor, or empty when the console holds no lines
   */
  public Optional<Line> read(int delta, int visibleRows) {
    if (lines.isEmpty()) {
      return Optional.empty();
    }
    // The long sum cannot overflow for large deltas. When following (-1), a delta of 1 lands on 0,
    // the newest line.
    reading = Numbers.clamp((long) reading + delta, 0, lines.size() - 1);
    int max = Math.max(0, lines.size() - visibleRows);
    // This keeps the cursor line inside the window. With 20 lines, 4 rows and reading 7, scroll
    // stays within 4..7, and an offset already in that range is left alone.
    scroll = Numbers.clamp(scroll, Math.max(0, reading - visibleRows + 1), Math.min(reading, max));
    // Offset 0 is the last deque entry, so offset r is index size-1-r.
    return Optional.of(lines().get(lines.size() - 1 - reading));
  }

  /** Logical read cursor offset from the newest console line, or -1 when
   *  following. */
  public int reading() {
    return reading;
  }

  /**
   * Appends the line, then evicts from the front while the count exceeds
   * {@link #MAX_CHARS} — but never the line just added, so a single oversized
   * line can briefly hold the whole budget rather than evicting itself.
   */
  private void push(Line line) {
    lines.addLast(line);
    chars += line.text().length();
    while (chars > MAX_CHARS && lines.size() > 1) {
      chars -= lines.removeFirst().text().length();
    }
  }
}
