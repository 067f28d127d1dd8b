package telretra.editor.blocks;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.editor.model.Announcer;
import telretra.editor.model.EditorNarration;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.Slot;

/**
 * The announcements the block editor speaks through an {@link Announcer}.
 *
 * <p>A run of selected blocks speaks the lead block's sentence followed
 * by how many more blocks follow it.
 */
public final class BlockNarration {

    /** A value being edited. */
    public static final String EDITING_KEY = "ui.telretra.editor.blocks.editing";

    /** A focus that holds several blocks. */
    public static final String HOLDING_KEY = "ui.telretra.editor.blocks.holding";

    /** A focus holding exactly one block. */
    public static final String HOLDING_ONE_KEY = "ui.telretra.editor.blocks.holding_one";

    /** A focus holding no blocks. */
    public static final String HOLDING_NONE_KEY = "ui.telretra.editor.blocks.holding_none";

    /** A run: the lead block, then how many more follow it. */
    public static final String RUN_KEY = "ui.telretra.editor.blocks.run";

    /** A locked focus. */
    public static final String LOCKED_KEY = "ui.telretra.editor.blocks.locked";

    /** A focus spoken together with an error. */
    public static final String ERROR_KEY = "ui.telretra.editor.blocks.error";

    /** Blocks placed. */
    public static final String PLACED_KEY = "ui.telretra.editor.blocks.placed";

    /** Blocks deleted. */
    public static final String DELETED_KEY = "ui.telretra.editor.blocks.deleted";

    /** The word spoken for an empty slot. */
    public static final String EMPTY_KEY = "ui.telretra.editor.blocks.empty";

    /**
     * Holds only static helpers; never instantiated.
     */
    private BlockNarration() {}

    /** Every key this widget speaks. */
    public static List<String> keys() {
        return List.of(
                HOLDING_KEY,
                HOLDING_ONE_KEY,
                HOLDING_NONE_KEY,
                RUN_KEY,
                LOCKED_KEY,
                ERROR_KEY,
                PLACED_KEY,
                DELETED_KEY,
                EMPTY_KEY,
                EDITING_KEY);
    }

    /**
     * Announces the value being edited.
     *
     * @param current the current value
     */
    public static <T> void editing(Announcer<T> announcer, EditorNarration.Text<T> text, String current) {
        announcer.say(Announcer.Priority.FOCUS, text.of(EDITING_KEY, current));
    }

    /** Announces a choice on the status line. */
    public static <T> void choice(Announcer<T> announcer, EditorNarration.Text<T> text, String choice) {
        announcer.say(Announcer.Priority.FOCUS, text.of("ui.telretra.editor.status.line", choice));
    }

    /** One block's sentence, with empty slots spoken through the catalog. */
    public static String sentence(
            BlockDocument document,
            BlockPath path,
            Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        Block block = document.resolve(path).orElseThrow();
        // Empty slots are spoken with the catalog's empty word.
        return Sentence.say(block, document.text(), catalog, callees, empty(catalog));
    }

    /**
     * Announces the selection: its focused field or slot, or else its
     * first block.  A block with vertical slots also says how many blocks
     * they hold, and a run says how many more blocks follow.  Locked and
     * error notes wrap the line.
     *
     * @param error the error to speak, or {@code null}
     */
    public static <T> void selected(
            Announcer<T> announcer,
            EditorNarration.Text<T> text,
            BlockSelection selection,
            Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees,
            boolean locked,
            @Nullable String error) {
        Optional<BlockPath> first = selection.first();
        // Nothing is spoken when nothing is selected.
        if (first.isEmpty()) {
            return;
        }
        BlockDocument document = selection.document();
        Block block = document.resolve(first.get()).orElseThrow();
        Optional<Integer> field = selection.field();
        Optional<Integer> slot = selection.slot();
        T said;
        // A focused field wins over a focused slot, which wins over the whole block.
        if (field.isPresent()) {
            Field held = block.fields().get(field.get());
            said = text.of("ui.telretra.editor.status.line", held.text());
        } else if (slot.isPresent()) {
            Slot held = block.slots().get(slot.get());
            said = text.of("ui.telretra.editor.status.line",
                    Sentence.slotText(held, -1, document.text(), empty(catalog)));
        } else {
            String sentence = Sentence.say(block, document.text(), catalog, callees, empty(catalog));
            // Sums across every vertical slot: two mouths holding 2 and 3 blocks give 5.
            int held = block.slots().stream()
                    .filter(item -> item.shape().isVertical())
                    .mapToInt(item -> item.blocks().size())
                    .sum();
            boolean container = block.slots().stream().anyMatch(item -> item.shape().isVertical());
            // Only a block with vertical slots says how many blocks they hold.
            said = !container
                    ? text.of("ui.telretra.editor.status.line", sentence)
                    : held == 0
                            ? text.of(HOLDING_NONE_KEY, sentence)
                            : held == 1
                                    ? text.of(HOLDING_ONE_KEY, sentence)
                                    : text.of(HOLDING_KEY, sentence, Integer.toString(held));
            // Only whole-block selections speak the run: 4 selected blocks say "3" more.
            if (selection.count() > 1) {
                said = text.of(RUN_KEY, said, Integer.toString(selection.count() - 1));
            }
        }
        // The locked note wraps first and the error note wraps outermost.
        if (locked) {
            said = text.of(LOCKED_KEY, said);
        }
        if (error != null) {
            said = text.of(ERROR_KEY, said, error);
        }
        announcer.say(Announcer.Priority.FOCUS, said);
    }

    /**
     * Announces placed blocks by the lead block's sentence.
     *
     * @param count how many blocks were placed
     */
    public static <T> void placed(
            Announcer<T> announcer,
            EditorNarration.Text<T> text,
            BlockDocument document,
            BlockPath path,
            int count,
            Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        String sentence = sentence(document, path, catalog, callees);
        announcer.say(Announcer.Priority.INFO, text.of(PLACED_KEY, run(text, sentence, count)));
    }

    /** Announces deleted blocks by the lead block's sentence. */
    public static <T> void deleted(
            Announcer<T> announcer,
            EditorNarration.Text<T> text,
            BlockDocument document,
            BlockPath path,
            int count,
            Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        String sentence = sentence(document, path, catalog, callees);
        announcer.say(Announcer.Priority.INFO, text.of(DELETED_KEY, run(text, sentence, count)));
    }

    /** The lead sentence, followed by how many more blocks the run holds. */
    private static <T> Object run(EditorNarration.Text<T> text, String first, int count) {
        // A count of 1 speaks the bare sentence; 3 speaks the run with "2" more.
        return count > 1 ? text.of(RUN_KEY, first, Integer.toString(count - 1)) : first;
    }

    /** The word for an empty slot, from the catalog or else the key itself. */
    private static String empty(Function<String, Optional<String>> catalog) {
        // With no catalog entry, the key string itself is spoken.
        return catalog.apply(EMPTY_KEY).orElse(EMPTY_KEY);
    }
}
