package telretra.compat.canvas;

import net.minecraft.util.text.ITextComponent;

/** One traversal unit. */
public interface Narration {
	/**
	 * Role of each text added at one level.
	 */
	enum Kind {
		TITLE, POSITION, HINT, USAGE
	}

	void add(Kind kind, ITextComponent text);

	/** One nested sub-list. */
	Narration nest();
}
