package telretra.lang.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.source.LineMap;

/// A source text reduced to its block structure.
///
/// Block extents are absolute offsets into [#text]. The items fill a [SlotShape#DECLARATIONS] or
/// [SlotShape#STATEMENTS] listing, and any text outside them must be blank.
@RecordInfo(value = { "path", "text", "shape", "items" })
public record BlockDocument(String path, String text, SlotShape shape, List<Block> items) {
    /// Build a document over the given items, validating that they cover the text.
    ///
    /// @param path the documented file
    /// @param text the documented text
    /// @param shape the listing the items fill
    /// @param items the top-level items
    public BlockDocument(final String path, final String text, final SlotShape shape, List<Block> items) {
        items = List.copyOf(items);
        if (shape != SlotShape.DECLARATIONS && shape != SlotShape.STATEMENTS)
            throw new IllegalArgumentException("A document is not a list of " + shape);

        Ranged.checkInside(items, 0, text.length(), "Item");
        Slot.checkFits(shape, items, SlotRole.ITEMS);

        // Coverage is a cursor walk: every character outside an item must be blank.
        var cursor = 0;

        for (var index = 0; index <= items.size(); index++) {
            final var next = index < items.size() ? items.get(index).start() : text.length();

            for (var offset = cursor; offset < next; offset++) {
                if (!isBlank(text, offset))
                    throw new IllegalArgumentException("No block covers offset " + offset);
            }

            cursor = index < items.size() ? items.get(index).end() : next;
        }

        this.path = path;
        this.text = text;
        this.shape = shape;
        this.items = items;
    }

    /// The block a path names, if that block is still here.
    ///
    /// @param target the path to resolve
    /// @return the block, or empty when the source no longer reaches it
    public Optional<Block> resolve(final BlockPath target) {
        final var steps = target.steps();
        var list = items;
        var index = 0;

        while (true) {
            final var item = steps.get(index++);
            if (item >= list.size()) return Optional.empty();

            final var block = list.get(item);
            if (index == steps.size()) return Optional.of(block);

            final var slotIndex = steps.get(index++);
            if (slotIndex >= block.slots().size()) return Optional.empty();

            list = block.slots().get(slotIndex).blocks();
        }
    }

    /// The slot a path names, if that slot is still here.
    ///
    /// A null owner names the document, and its only slot is the item listing.
    ///
    /// @param owner the path of the block owning the slot
    /// @param slot the index of the slot within that block
    public Optional<Slot> slot(final @Nullable BlockPath owner, final int slot) {
        if (owner == null)
            return slot == 0
                ? Optional.of(new Slot(SlotRole.ITEMS, shape, 0, text.length(), items))
                : Optional.empty();

        return resolve(owner)
            .filter(block -> slot >= 0 && slot < block.slots().size())
            .map(block -> block.slots().get(slot));
    }

    /// The innermost block containing an offset.
    ///
    /// @param offset the offset to resolve
    /// @return the path, or empty when the offset lies outside every item
    public Optional<BlockPath> pathAt(final int offset) {
        return innermost(offset, offset + 1, false);
    }

    /// The innermost block containing a character range.
    ///
    /// When nothing contains an empty range, the character before it is tried instead.
    ///
    /// @param start the first offset
    /// @param end the offset past the last one
    /// @return the path, or empty when nothing contains the range
    public Optional<BlockPath> pathCovering(final int start, final int end) {
        final var direct = innermost(start, Math.max(end, start + 1), false);

        return !direct.isEmpty() || end > start || start <= 0
            ? direct
            : innermost(start - 1, start, false);
    }

    /// The innermost block next to a caret position.
    ///
    /// Within listed slots, a caret outside every block falls back to the block ending at the caret, or
    /// to the next block when it starts on the caret's line.
    ///
    /// @param caret the offset to resolve
    /// @return the path, or empty outside the items
    public Optional<BlockPath> pathNearCaret(final int caret) {
        return innermost(caret, caret + 1, true);
    }

    /// The block a character range belongs to, only when the range is exactly that block.
    ///
    /// @param start the first offset
    /// @param end the offset past the last one
    /// @return the path, or empty when no block covers exactly this range
    public Optional<BlockPath> pathOf(final int start, final int end) {
        return outermost(start, end, true);
    }

    /// The largest block starting exactly at an offset.
    ///
    /// @param offset the offset to resolve
    /// @return the path, or empty when no block starts here
    public Optional<BlockPath> outermostStartingAt(final int offset) {
        return outermost(offset, offset + 1, false);
    }

    /// Every listed block starting on a line, outermost first.
    ///
    /// @param lines the line index of the edited text
    /// @param line the 1-based line
    /// @return the paths of the listed blocks, outermost first
    public List<BlockPath> startingOnLine(final LineMap lines, final int line) {
        if (line < 1 || line > lines.lineCount()) return List.of();

        final var start = lines.lineStart(line);
        final var end = lines.lineEnd(line);
        final List<BlockPath> found = new ArrayList<>();
        final Deque<Visit> pending = new ArrayDeque<>();

        for (var index = items.size() - 1; index >= 0; index--)
            pending.push(new Visit(BlockPath.item(index), items.get(index), true));

        while (!pending.isEmpty()) {
            final var visit = pending.pop();
            final var block = visit.block();

            if (block.end() <= start || block.start() >= end) continue;
            if (visit.listed() && block.start() >= start) found.add(visit.path());

            for (var slot = block.slots().size() - 1; slot >= 0; slot--) {
                final var holder = block.slots().get(slot);
                final var listed = holder.shape().isVertical();

                for (var index = holder.blocks().size() - 1; index >= 0; index--)
                    pending.push(new Visit(visit.path().child(slot, index), holder.blocks().get(index), listed));
            }
        }

        return List.copyOf(found);
    }

    private Optional<BlockPath> innermost(final int start, final int end, final boolean nearCaret) {
        final List<Integer> steps = new ArrayList<>();
        var list = items;
        var listed = true;
        // The slot descended into last; only recorded once a block inside it is found.
        var slot = -1;

        while (true) {
            var index = indexContaining(list, start);
            if (index >= 0 && end > list.get(index).end()) index = -1;
            if (index < 0 && nearCaret && listed) index = indexBeside(list, start);
            if (index < 0) break;

            if (slot >= 0) steps.add(slot);
            steps.add(index);
            final var block = list.get(index);

            slot = slotHolding(block, start, end);
            if (slot < 0) break;

            final var slotBlocks = block.slots().get(slot);

            list = slotBlocks.blocks();
            listed = slotBlocks.shape().isVertical();
        }

        return steps.isEmpty() ? Optional.empty() : Optional.of(new BlockPath(steps));
    }

    private Optional<BlockPath> outermost(final int start, final int end, final boolean exact) {
        final List<Integer> steps = new ArrayList<>();
        var list = items;

        while (true) {
            final var index = indexContaining(list, start);
            if (index < 0) return Optional.empty();

            steps.add(index);
            final var block = list.get(index);

            if (block.start() == start && (!exact || block.end() == end))
                return Optional.of(new BlockPath(steps));

            final var slot = slotHolding(block, start, end);
            if (slot < 0) return Optional.empty();

            steps.add(slot);
            list = block.slots().get(slot).blocks();
        }
    }

    private static int indexContaining(final List<Block> list, final int offset) {
        var low = 0;
        var high = list.size() - 1;

        while (low <= high) {
            final var middle = (low + high) >>> 1;
            final var block = list.get(middle);

            if (offset < block.start()) {
                high = middle - 1;
            } else if (offset < block.end()) {
                return middle;
            } else {
                low = middle + 1;
            }
        }

        return -1;
    }

    /// The block a caret outside every block belongs to, when it belongs to any: the block ending at the
    /// caret, or else the first block after it when no line break lies in between.
    private int indexBeside(final List<Block> list, final int caret) {
        var low = 0;
        var high = list.size();

        while (low < high) {
            final var middle = (low + high) >>> 1;

            if (list.get(middle).start() < caret)
                low = middle + 1;
            else
                high = middle;
        }

        if (low > 0 && list.get(low - 1).end() == caret)
            return low - 1;

        final var lineEnd = text.indexOf('\n', caret);

        return low < list.size() && (lineEnd < 0 || lineEnd >= list.get(low).start())
            ? low
            : -1;
    }

    private static int slotHolding(final Block block, final int start, final int end) {
        final var slots = block.slots();

        for (var index = 0; index < slots.size(); index++) {
            if (slots.get(index).start() <= start && end <= slots.get(index).end()) return index;
        }

        return -1;
    }

    static boolean isWhiteSpace(final char character) {
        return character == ' ' || character == '\t' || character == '\n'
            || character == '\r' || character == '\u000b' || character == '\f';
    }

    /// A blank: whitespace, plus a byte order mark at the very start of the text.
    static boolean isBlank(final String text, final int offset) {
        final var character = text.charAt(offset);

        return isWhiteSpace(character) || offset == 0 && character == '\ufeff';
    }

    /// A subtree still to be reached, with the path it has from the document.
    @RecordInfo(value = { "path", "block", "listed" })
    private record Visit(BlockPath path, Block block, boolean listed) {}
}
