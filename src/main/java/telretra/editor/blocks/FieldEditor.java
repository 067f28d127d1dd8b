package telretra.editor.blocks;

import java.util.List;
import java.util.Optional;

import telretra.editor.model.KeyCommand;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;

/**
 * Editing one token field of a block in place.
 *
 * <p>A field is either typed as text or picked among the given choices. Either way the token is
 * committed as a block edit.
 */
public final class FieldEditor {
    private final BlockDocument document;
    private final BlockPath block;
    private final int field;
    private final String original;
    private final List<String> choices;

    private final StringBuilder text;
    private int caret;
    private int choice;

    private FieldEditor(
            BlockDocument document,
            BlockPath block,
            int field,
            String original,
            List<String> choices) {
        this.document = document;
        this.block = block;
        this.field = field;
        this.original = original;
        // Copied so later changes to the caller's list cannot shift choice indices.
        this.choices = List.copyOf(choices);
        text = new StringBuilder(original);
        caret = original.length();
        // The choice is -1 whenever the text matches no choice exactly. This holds from the start
        // if the original is not among the choices.
        choice = this.choices.indexOf(original);
    }

    /**
     * Opens the field named by a path, or {@code empty} when the block is not found, the field
     * index is out of range, or the field is a group.
     *
     * @param document The snapshot being edited.
     * @param block    The block holding the field.
     * @param field    Which field of it.
     * @param choices  The choices to offer, possibly empty.
     * @return The editor, caret at the end of the current text.
     */
    public static Optional<FieldEditor> open(
            BlockDocument document, BlockPath block, int field, List<String> choices) {
        // The index is checked before get, so a bad index gives empty rather than an exception.
        // Group fields have no single token to edit.
        return document.resolve(block)
                .filter(b -> field >= 0 && field < b.fields().size())
                .map(b -> b.fields().get(field))
                .filter(f -> f.role() != FieldRole.GROUP)
                .map(Field::text)
                .map(text -> new FieldEditor(document, block, field, text, choices));
    }

    public BlockPath block() {
        return block;
    }

    public int field() {
        return field;
    }

    public String text() {
        return text.toString();
    }

    public int caret() {
        return caret;
    }

    public List<String> choices() {
        return choices;
    }

    public int choice() {
        return choice;
    }

    /**
     * Inserts a character at the caret.
     *
     * @param c The character.
     */
    public void type(char c) {
        text.insert(caret, c);
        caret++;
        // Typing can make the text match a choice, or stop matching one.
        choice = choices.indexOf(text.toString());
    }

    /**
     * Applies a non-text keystroke to the text or the caret. Up and down cycle through the choices;
     * other commands are ignored.
     *
     * @param command The gesture.
     */
    public void key(KeyCommand command) {
        switch (command) {
            case LEFT -> caret = Math.max(0, caret - 1);
            case RIGHT -> caret = Math.min(text.length(), caret + 1);
            case HOME -> caret = 0;
            case END -> caret = text.length();
            case BACKSPACE -> {
                if (caret > 0) {
                    // Pre-decrementing removes the character left of the caret and moves the caret
                    // onto its position.
                    text.deleteCharAt(--caret);
                }
            }
            case DELETE -> {
                if (caret < text.length()) {
                    text.deleteCharAt(caret);
                }
            }
            case UP, DOWN -> {
                if (!choices.isEmpty()) {
                    boolean down = command == KeyCommand.DOWN;
                    // With no current choice, DOWN starts at the first choice and UP at the last.
                    // Otherwise the selection wraps: with three choices, UP from 0 gives
                    // floorMod(-1, 3) = 2.
                    choose(choice < 0 ? (down ? 0 : choices.size() - 1) : Math.floorMod(choice + (down ? 1 : -1), choices.size()));
                }
                // Returns early because choose already set the choice, so the recompute below is
                // skipped.
                return;
            }
            default -> {
                return;
            }
        }
        // The text may have changed, so the choice is matched again.
        choice = choices.indexOf(text.toString());
    }

    /**
     * Picks a choice, replacing the text and caret-ing after it.
     *
     * @param index An index into {@link #choices()}.
     */
    public void choose(int index) {
        // The index must be in 0 to choices.size() - 1.
        choice = index;
        text.setLength(0);
        text.append(choices.get(index));
        caret = text.length();
    }

    /**
     * Returns {@code true} when the document changed under the open field. A different snapshot
     * with the same source for the block is not stale.
     */
    public boolean stale(BlockDocument current) {
        // A different snapshot is stale only if the block's source text differs, so edits
        // elsewhere in the document keep the field open.
        return !current.equals(document) && !source(current).equals(source(document));
    }

    private String source(BlockDocument in) {
        return in.resolve(block)
                        .map(b -> in.text().substring(b.start(), b.end()))
                        .orElse("");
    }

    /**
     * Commits the field: what to apply to the current document, or empty when the document is
     * stale, the text is empty or unchanged.
     *
     * @param current The editor's current snapshot.
     */
    public Optional<BlockEdit> commit(BlockDocument current) {
        String edited = text.toString();
        // Staleness is checked first, so an edit is never built against a changed block. Empty
        // text is never committed, so clearing a field cannot erase its token.
        if (stale(current) || edited.isEmpty() || edited.equals(original)) {
            return Optional.empty();
        }
        return Optional.of(new BlockEdit.ReplaceField(block, field, edited));
    }
}
