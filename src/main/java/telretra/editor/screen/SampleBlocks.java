/*
 * Wraps a BlockLayout built once from the document, with its viewport sized to the whole content
 * clamped in width, so a single visible call returns every block. The constructor files the
 * standard palette's categories into two maps. draw then translates to the target corner and
 * colours each block through those maps, reusing BlocksPanel.drawBox.
 */
package telretra.editor.screen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.Callee;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;

/**
 * A fixed block document laid out once and drawn whole, for samples outside the editor: no
 * selection, markers or scrolling, in the colours the standard palette gives each block.
 */
final class SampleBlocks {

    private final BlockLayout layout;
    /**
     * Only the width is capped, so a tall sample is always drawn in full.
     */
    private final int maxWidth;
    /** Category by block kind, and by called function for calls, as the standard palette files them. */
    private final Map<BlockKind, PaletteCategory> categories = new EnumMap<>(BlockKind.class);
    private final Map<String, PaletteCategory> callCategories = new HashMap<>();
    /**
     * Reused on every draw, with visible refilling it.
     */
    private final List<BlockLayout.Placed> drawn = new ArrayList<>();

    /**
     * @param document the sample
     * @param catalog translation catalog resolver
     * @param callees callee lookup for block text and parameter names
     * @param width width measure in the drawing font
     * @param lineHeight line height in the drawing font
     * @param maxWidth the widest the sample may be drawn; wider blocks are cut
     */
    SampleBlocks(BlockDocument document, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees, ToIntFunction<String> width, int lineHeight, int maxWidth) {
        this.layout = new BlockLayout(document, width, lineHeight, catalog, callees);
        // maxWidth is assigned before setViewport because width() reads it.
        this.maxWidth = maxWidth;
        layout.setViewport(width(), height());
        for (PaletteEntry entry : EditorScreen.Standard.PALETTE.entries()) {
            if (entry.kind() == BlockKind.CALL || entry.kind() == BlockKind.CALL_STATEMENT) {
                // putIfAbsent keeps the first entry's category when a function name or kind is
                // listed more than once.
                entry.functions().forEach(name -> callCategories.putIfAbsent(name, entry.category()));
            } else {
                categories.putIfAbsent(entry.kind(), entry.category());
            }
        }
    }

    /** The drawn width: the blocks' width, at most the maximum. */
    int width() {
        return Math.min(layout.contentWidth(), maxWidth);
    }

    /** The drawn height: all of the blocks. */
    int height() {
        return layout.contentHeight();
    }

    /** Draws the blocks with their top left corner at {@code x}, {@code y}. */
    void draw(Canvas canvas, BlocksPanel.Ink ink, Theme theme, int x, int y) {
        // Layout coordinates are used directly with only a translate, with no zoom or scroll
        // applied.
        layout.visible(drawn);
        canvas.clip(x, y, x + width(), y + height());
        canvas.push();
        canvas.translate(x, y);
        for (BlockLayout.Placed placed : drawn) {
            BlocksPanel.drawBox(canvas, ink, theme, placed, category(placed));
        }
        canvas.pop();
        canvas.unclip();
    }

    /** The category a block is coloured by; calls by the function they name. */
    private PaletteCategory category(BlockLayout.Placed placed) {
        BlockKind kind = placed.box().kind();
        if (kind != BlockKind.CALL && kind != BlockKind.CALL_STATEMENT) {
            // Kinds the palette never lists are coloured as RAW.
            return categories.getOrDefault(kind, PaletteCategory.RAW);
        }
        // Calls are coloured by the text of their NAME field. An unresolved path, a missing name
        // or a function the palette does not list all fall back to FUNCTIONS.
        return layout.document().resolve(placed.path()).flatMap(block -> block.field(FieldRole.NAME))
                .map(name -> callCategories.getOrDefault(name.text(), PaletteCategory.FUNCTIONS))
                .orElse(PaletteCategory.FUNCTIONS);
    }
}
