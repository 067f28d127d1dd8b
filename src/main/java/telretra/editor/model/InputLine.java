package telretra.editor.model;

import java.util.Optional;

import telretra.compat.RuntimeCompat;

/** The console's input line: the typed text and whether it has focus. */
public final class InputLine
{
	/** The most characters the line accepts. */
	public static final int MAX_LENGTH = 256;

	private final StringBuilder text = new StringBuilder();
	private boolean focused;

	public String text() {
		return text.toString();
	}

	public boolean focused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public void type(char c) {
		// Characters typed past MAX_LENGTH are dropped without notice.
		if (text.length() < MAX_LENGTH)
			text.append(c);
	}

	public void backspace() {
		if (!RuntimeCompat.charSequenceIsEmpty(text))
			text.setLength(text.length() - 1);
	}

	/** Returns the stripped line, or empty when it is blank, and clears the field. */
	public Optional<String> submit() {
		String line = RuntimeCompat.stringStrip(text.toString());
		// The field is cleared even when the line is blank, so input made only of whitespace is
		// discarded.
		text.setLength(0);
		return line.isEmpty() ? Optional.empty() : Optional.of(line);
	}
}
