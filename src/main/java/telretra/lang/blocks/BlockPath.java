/*
 * Addresses a block by a flat list of indexes: one top-level item index, then a (slot, block) pair
 * for each nesting level, so a block two levels down has five steps. child appends a pair, parent
 * drops the last pair, and slot, index and place read the tail. Every path built this way stays
 * odd in length with no negative step.
 */
package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Where a block sits in a {@link BlockDocument}: the index of a top-level item, then for each
 * level down the index of a slot and the index of the block within it.
 *
 * @param steps item index, then slot and block index pairs; never empty, always of odd length
 */
public record BlockPath(List<Integer> steps) {

    public BlockPath {
        // The list is copied before the checks, so later changes to the caller's list cannot undo
        // them, and List.copyOf rejects null steps. An even count, zero included, is refused, so a
        // path is never empty.
        steps = List.copyOf(steps);
        if (steps.size() % 2 == 0) {
            throw new IllegalArgumentException("A block path has an odd number of steps: " + steps);
        }
        for (int step : steps) {
            if (step < 0) {
                throw new IllegalArgumentException("A block path has no negative step: " + steps);
            }
        }
    }

    /** The path of a top-level item. */
    public static BlockPath item(int index) {
        return new BlockPath(List.of(index));
    }

    /** The path of the block at {@code index} in slot {@code slot} of this block. */
    public BlockPath child(int slot, int index) {
        List<Integer> more = new ArrayList<>(steps);
        more.add(slot);
        more.add(index);
        return new BlockPath(more);
    }

    /** The path of the block whose slot holds this one; empty for a top-level item. */
    public Optional<BlockPath> parent() {
        // Dropping the last two steps removes this level's slot and index: the parent of [2, 1, 0]
        // is [2].
        return steps.size() == 1
                ? Optional.empty()
                : Optional.of(new BlockPath(steps.subList(0, steps.size() - 2)));
    }

    /** The index of the slot holding this block within its parent; 0 for a top-level item. */
    public int slot() {
        // For [2, 1, 0] the slot is 1 and the index is 0.
        return steps.size() == 1 ? 0 : steps.get(steps.size() - 2);
    }

    /** The index of this block within its slot. */
    public int index() {
        return steps.getLast();
    }

    /** The place this block occupies. */
    public Place place() {
        return new Place(parent().orElse(null), slot(), index());
    }
}
