package telretra.common.terminal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import telretra.common.persistence.Versioned;
import telretra.compat.RuntimeCompat;

/** The terminal screen's lines: the last {@value #MAX_LINES} screen lines,
 text only. Text arrives as {@code "\n"}-separated {@linkplain #append(String)
 chunks}; a line a chunk leaves unterminated stays open, and the next chunk
 continues it. Each line is capped at {@value #MAX_CHARS} characters with a
 visible ellipsis. */
public final class ScreenLines {
    /** How many screen lines are kept (older ones drop off). */
    public static final int MAX_LINES = 8;

    /** The widest screen line, including its {@value #ELLIPSIS}. */
    public static final int MAX_CHARS = 40;

    /** Marks text that does not fit in a screen line. */
    private static final String ELLIPSIS = "…";

    /** Schema version of the {@linkplain #MAP_CODEC saved form}. */
    public static final int SCHEMA_VERSION = 1;

    /** What is stored on the block: just the kept lines, with the version
     riding as a {@linkplain Versioned versioned} field on the same map. The
     transient amend state does not survive a save. */
    public static final MapCodec<ScreenLines> MAP_CODEC = Versioned.of("telretra_schema_version", SCHEMA_VERSION,
        RuntimeCompat.listOf(),
        Codec.STRING.listOf().fieldOf("telretra_lines")
            .xmap(ScreenLines::of, ScreenLines::lines));

    /** The kept screen lines, oldest to newest. */
    private final Deque<String> lines = new ArrayDeque<>();

    /** The content of the last screen line while a line is still open: an
     unterminated tail the next update amends, kept to at most
     {@code MAX_CHARS + 1} characters. Empty when the last update closed its
     final line with a newline. */
    private String tail = "";

    /** Whether the last update left its final line without a terminating
     newline, still open to amendment. */
    private boolean open;

    /** A screen-line buffer replaying {@code lines}, as {@link #lines()} read
     them. */
    public static ScreenLines of(List<String> lines) {
        // Replayed lines are capped again and none is left open, so the first append after a load
        // starts a new screen line.
        var screen = new ScreenLines();
        for (var line : lines) {
            screen.push(line);
        }
        return screen;
    }

    /**
     * Appends a chunk of text: {@code "\n"}-separated screen lines. The first
     * continues an open line rather than starting afresh; each {@code "\n"}
     * starts the next.
     *
     * @return whether anything was appended ({@code false} for empty text)
     */
    public boolean append(String text) {
        if (text.isEmpty()) return false;
        for (int start = 0; start < text.length(); ) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? text.length() : newline;
            var line = (open ? tail : "") + text.substring(start, end);
            // An open line is already the last kept line, so its old capped copy is replaced
            // rather than duplicated.
            if (open) lines.pollLast();
            push(line);
            open = newline < 0;
            // The tail keeps one character past MAX_CHARS. That is enough for push to still see
            // the amended line as too long and keep the ellipsis, and the tail never grows with
            // each chunk. Example: a 41-character tail plus "ab" pushes as 39 characters and "…".
            tail = open ? line.substring(0, Math.min(line.length(), MAX_CHARS + 1)) : "";
            // This skips past the newline. With no newline, end is the text length and the loop
            // stops, so a trailing "\n" only closes the line and adds no empty one.
            start = end + 1;
        }
        return true;
    }

    /** The kept lines, oldest to newest. */
    public List<String> lines() {
        return RuntimeCompat.listCopyOf(lines);
    }

    /** Appends {@code line}, capping it at {@link #MAX_CHARS} characters
     (with an {@value #ELLIPSIS}) and dropping the oldest past the line cap. */
    private void push(String line) {
        // Example: a 45-character line keeps 39 characters plus "…", exactly 40; a 40-character
        // line is kept whole.
        var cut = line.length() > MAX_CHARS
            ? line.substring(0, MAX_CHARS - 1) + ELLIPSIS
            : line;
        lines.addLast(cut);
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }
}
