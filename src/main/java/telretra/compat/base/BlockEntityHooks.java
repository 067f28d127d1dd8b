package telretra.compat.base;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * The small hook set a block entity offers its base. The defaults save and load
 * nothing, carry nothing into item stacks, and keep the data server-side.
 */
public interface BlockEntityHooks {
    /** Save this block entity's own fields to world storage. */
    default void saveData(DataOut out) {}

    /** Read this block entity's own fields back from world storage. */
    default void loadData(DataIn in) {}

    /**
     * Whether the block entity has data worth keeping in the item stack it drops
     * or is saved to. Defaults return {@code false}.
     */
    default boolean carries() { return false; }

    /** Write the data an item stack carries, when {@link #carries} holds. */
    default void saveCarried(DataOut out) {}

    /** Read back data carried by an item stack onto a freshly placed block. */
    default void loadCarried(DataIn in) {}

    /**
     * Whether the saved data is sent to clients in update tags and packets.
     * Defaults return {@code false}.
     */
    default boolean syncsToClient() { return false; }
}
