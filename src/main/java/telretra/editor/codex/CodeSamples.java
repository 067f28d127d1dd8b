package telretra.editor.codex;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.text.Texts;
import telretra.editor.blocks.CodeSample;
import telretra.editor.gui.PushButton;
import telretra.editor.screen.BlocksSample;

/**
 * The Codex's own code blocks can be put up as text or as visual blocks — the
 * same sample either way. The start follows the starting level (novice shows
 * blocks, anything else shows text); a press keeps its choice until it is reset.
 * The button is offered only while blocks are available; otherwise the code is
 * shown as text.
 **/
public final class CodeSamples {

    public static final String TO_BLOCKS_KEY = "ui.telretra.codex.view.to_blocks";
    public static final String TO_TEXT_KEY = "ui.telretra.codex.view.to_text";
    public static final String TOOLTIP_KEY = "ui.telretra.codex.view.tooltip";

    /**
     * This state is static, so every Codex screen shares one choice.
     */
    private static boolean available = true;
    private static @Nullable Boolean blocks;
    private static boolean novice = true;

    private CodeSamples() {}

    /** The level the start follows. */
    public static void setStartingLevel(String level) {
        // Only the exact string "novice" starts in blocks. A null or any other level, including a
        // different case, starts in text.
        novice = "novice".equals(level);
    }

    /** Forgets an explicit choice, back to following the level. */
    static void reset() {
        blocks = null;
    }

    private static boolean held() {
        // An explicit press outranks the level; null means no press yet.
        return blocks != null ? blocks : novice;
    }

    /** Whether blocks are available to show. */
    public static void setAvailable(boolean offered) {
        available = offered;
    }

    /** True while the code should be put up as blocks. */
    public static boolean showsBlocks() {
        // While blocks are unavailable, text is shown, but the held choice is kept for when blocks
        // return.
        return available && held();
    }

    /** True when the toggle should be offered at all. */
    public static boolean offered() {
        return available;
    }

    /** Switches between text and blocks. */
    static void toggle() {
        // Flips the held view, not the shown one. From a novice start, the first press stores
        // false.
        blocks = !held();
    }

    /** What the button offers — the view it would switch to. */
    static ITextComponent label() {
        // The label names the opposite of the held view, whether or not blocks are available.
        return Texts.translatable(held() ? TO_TEXT_KEY : TO_BLOCKS_KEY);
    }

    /** The toggle button; {@code changed} runs after each press. */
    static PushButton button(int x, int y, int width, int height, Runnable changed) {
        return PushButton.builder(label(), () -> {
            // The toggle runs before the callback, so the callback sees the new view.
            toggle();
            changed.run();
        }).bounds(x, y, width, height)
                .tooltip(Texts.translatable(TOOLTIP_KEY))
                .build();
    }

    /**
     * The code as blocks — the shared block renderer over the code together with
     * its prelude.
     */
    static BlocksSample blocks(String code, String prelude, FontRenderer font, int width, String language) {
        return new BlocksSample(CodeSample.project(code, prelude), font, width, language);
    }
}
