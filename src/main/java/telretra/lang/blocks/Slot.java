/*
 * Holds the blocks of one slot of a block with the slot's shape and text range. Construction
 * checks, through Ranged.checkInside and SlotShape, that the blocks lie in order within the range
 * and that their count and kinds fit the shape. An invalid slot therefore fails at creation with
 * an IllegalArgumentException.
 */
package telretra.lang.blocks;

import java.util.List;

/**
 * A place in a block that holds other blocks: a body, an operand, an argument list.
 *
 * @param role what the slot holds
 * @param shape its form, which decides how many blocks and which kinds it takes
 * @param start the inclusive start offset of the slot's text; an empty slot sits at one offset
 * @param end the exclusive end offset
 * @param blocks the blocks in the slot, in text order
 */
public record Slot(SlotRole role, SlotShape shape, int start, int end, List<Block> blocks) implements Ranged {

    /**
     * Creates the slot; its blocks must lie inside it, in order, and fit its shape.
     *
     * @throws IllegalArgumentException when they do not
     */
    public Slot {
        // The list is copied before the checks, so the checks run on exactly the blocks the record
        // keeps.
        blocks = List.copyOf(blocks);
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("A " + role + " slot has the range " + start + ".." + end);
        }
        // An empty slot at one offset, such as 5..5, passes with no blocks.
        Ranged.checkInside(blocks, start, end, "A block of " + role);
        checkFits(shape, blocks, role);
    }

    /** Whether the slot holds no block. */
    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /**
     * Checks that a single slot holds at most one block and that the shape takes every kind.
     *
     * @throws IllegalArgumentException when a block does not fit
     */
    static void checkFits(SlotShape shape, List<Block> blocks, SlotRole role) {
        // Only an excess count is refused: a single slot with zero blocks passes, so an empty
        // operand is allowed.
        if (!shape.isList() && blocks.size() > 1) {
            throw new IllegalArgumentException("A " + shape + " slot (" + role + ") holds one block, not "
                    + blocks.size());
        }
        // Blocks are checked in text order, so the error names the first kind that does not fit.
        for (Block block : blocks) {
            if (!shape.accepts(block.kind())) {
                throw new IllegalArgumentException("A " + shape + " slot (" + role + ") does not take "
                        + block.kind());
            }
        }
    }
}
