package telretra.lang.blocks;

import org.jspecify.annotations.Nullable;

/**
 * A position between blocks of a list slot, where a block can be put.
 *
 * @param owner the block owning the slot, or null for the document's top level
 * @param slot the index of the slot within the owner (0 at the top level)
 * @param index the index the new block takes in the slot's list
 */
public record Place(@Nullable BlockPath owner, int slot, int index) {
}
