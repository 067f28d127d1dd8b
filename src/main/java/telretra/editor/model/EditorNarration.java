package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import telretra.common.automaton.VisualState;
import telretra.common.terminal.Marker;
import telretra.compat.RuntimeCompat;

/** The source editor's announcement keys, and the helpers that say them through an {@link Announcer}.
*
*	Every key is built from a region or a lowercased {@link VisualState}, or is one of the fixed keys below; {@link #keys()} lists them all.
*/
public final class EditorNarration
{
	private EditorNarration() {}

	/** The focus regions. */
	public static final List<String> REGIONS = RuntimeCompat.listOf("code", "blocks", "palette", "box", "variables", "panel", "console", "input", "toolbar");

	/** Prefix of the key a region speaks when focus lands on it. */
	public static final String FOCUS_KEY_PREFIX = "ui.telretra.editor.focus.";

	/** Prefix of the key a state speaks. */
	public static final String STATE_KEY_PREFIX = "ui.telretra.editor.state.";

	/** "{0}" - a single stderr line. */
	public static final String CONSOLE_STDERR_KEY = "ui.telretra.console.stderr";

	/** The prompt. */
	public static final String CONSOLE_PROMPT_KEY = "ui.telretra.console.prompt";

	/** "{0}" - the number of stderr lines, when there is more than one. */
	public static final String STDERR_LINES_KEY = "ui.telretra.editor.console.stderr_lines";

	/** "{0}" - the first rendered line of a diagnostic marker. */
	public static final String PANEL_LINE_KEY = "ui.telretra.editor.panel.line";

	/** "{0}" - one console line. */
	public static final String CONSOLE_LINE_KEY = "ui.telretra.editor.console.line";

	/** "{0}" - the new caret value, one-based. */
	public static final String CARETS_KEY = "ui.telretra.editor.carets";

	/** The status line. */
	public static final String STATUS_LINE_KEY = "ui.telretra.editor.status.line";

	/** The catalogue keys this file needs. */
	public static List<String> keys() {
		List<String> keys = new ArrayList<>();
		REGIONS.forEach(region ->
			keys.add(FOCUS_KEY_PREFIX + region));
		for (VisualState state : VisualState.values())
			keys.add(STATE_KEY_PREFIX + state.name().toLowerCase(Locale.ROOT));
		// The fixed keys come after every focus key and every state key, so the list has the focus
		// keys first, then the state keys, then these.
		keys.addAll(RuntimeCompat.listOf(CONSOLE_STDERR_KEY, CONSOLE_PROMPT_KEY, STDERR_LINES_KEY, PANEL_LINE_KEY, CONSOLE_LINE_KEY, CARETS_KEY, STATUS_LINE_KEY));
		return RuntimeCompat.listCopyOf(keys);
	}

	/** The stderr echo as an `INFO`: one line verbatim, more than one as a count; nothing when there are none. */
	public static <T> void stderr(Announcer<T> channels, Text<T> text, List<String> lines) {
		// With no lines nothing is said. One line is spoken as written. Three lines speak the
		// count "3".
		if (lines.size() == 1)
			channels.say(Announcer.Priority.INFO, text.of(CONSOLE_STDERR_KEY, lines.get(0)));
		else if (lines.size() > 1)
			channels.say(Announcer.Priority.INFO, text.of(STDERR_LINES_KEY, Integer.toString(lines.size())));
	}

	/** Says one console line as a `FOCUS` announcement. */
	public static <T> void consoleLine(Announcer<T> channels, Text<T> text, String line) {
		channels.say(Announcer.Priority.FOCUS, text.of(CONSOLE_LINE_KEY, line));
	}

	/** Says the first rendered line of a diagnostic marker as a `FOCUS` announcement. */
	public static <T> void panelLine(Announcer<T> channels, Text<T> text, Marker marker) {
		// This expects the marker to render at least one line; an empty list would make get(0)
		// throw.
		channels.say(Announcer.Priority.FOCUS, text.of(PANEL_LINE_KEY, DiagnosticPanel.lines(marker).get(0)));
	}

	/** Says the new caret value, one-based, only when it changed. */
	public static <T> void carets(Announcer<T> channels, Text<T> text, int before, int after) {
		if (before != after)
			channels.say(Announcer.Priority.INFO, text.of(CARETS_KEY, Integer.toString(after + 1)));
	}

	/** The nearest marker line above or below the one selected for `caretLine` (or `caretLine` itself when none is selected). */
	public static Optional<Marker> neighbour(List<Marker> markers, int caretLine, boolean up) {
		// The search starts from the line of the marker selected for the caret, not from the caret
		// itself, so stepping moves between shown markers.
		int shown = DiagnosticPanel.select(markers, caretLine).map(Marker::line).orElse(caretLine);
		IntStream lines = markers.stream().mapToInt(Marker::line);
		// The comparisons are strict, so markers on the shown line are skipped. Up takes the
		// closest line below it and down the closest line above it. If no line qualifies, the
		// result is empty.
		OptionalInt line = up ? lines.filter(l -> l < shown).max() : lines.filter(l -> l > shown).min();
		// The target line goes back through select, so the marker chosen on that line follows the
		// same rule as the panel.
		return line.isPresent() ? DiagnosticPanel.select(markers, line.getAsInt()) : Optional.empty();
	}

	/** Resolves a key with its arguments. */
	@FunctionalInterface
	public interface Text<T> {
		T of(String key, Object... arguments);
	}
}
