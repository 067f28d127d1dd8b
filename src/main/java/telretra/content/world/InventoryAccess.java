/*
 * Declares transfers between items and the inventories of entities and container blocks, each
 * reporting success as a boolean. Implementations supply the four plain transfers. The
 * actor-taking overloads of store and withdraw fall back to the plain ones, so an implementation
 * overrides them only to add rules for each automaton.
 */
package telretra.content.world;

import java.util.Optional;

/**
 * The inventories of a world: those entities carry and those of container blocks. Every transfer
 * is whole or nothing.
 */
public interface InventoryAccess {

    /**
     * The inventory the entity with this id carries; empty when there is none for that id.
     */
    Optional<Inventory> inventoryOf(long entityId);

    /**
     * The inventory of the container block at pos; empty when there is none there.
     */
    Optional<Inventory> containerAt(BlockPos pos);

    /** Puts {@code stack} into the entity's inventory. */
    boolean give(long entityId, ItemStack stack);

    /** Takes {@code stack} out of the entity's inventory. */
    boolean take(long entityId, ItemStack stack);

    /** Puts {@code stack} into the container at {@code pos}. */
    boolean store(BlockPos pos, ItemStack stack);

    /** Takes {@code stack} out of the container at {@code pos}. */
    boolean withdraw(BlockPos pos, ItemStack stack);

    /** {@link #store(BlockPos, ItemStack)} on behalf of the automaton {@code actor}; by default no further rule applies. */
    default boolean store(long actor, BlockPos pos, ItemStack stack) {
        // The actor id is dropped here, so the call behaves exactly like the plain store.
        return store(pos, stack);
    }

    /** {@link #withdraw(BlockPos, ItemStack)} on behalf of the automaton {@code actor}; by default no further rule applies. */
    default boolean withdraw(long actor, BlockPos pos, ItemStack stack) {
        return withdraw(pos, stack);
    }
}
