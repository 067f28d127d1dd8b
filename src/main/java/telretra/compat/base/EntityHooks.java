package telretra.compat.base;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * The small hook set {@link TelretraEntity} offers its callers. The defaults make
 * interaction fall through, report damage as not taken, and do nothing with data.
 */
public interface EntityHooks {
    /** Register synced fields when the entity is constructed. */
    default void defineData(SyncedData data) {}

    /** Save this entity's own fields to world storage. */
    default void saveData(DataOut out) {}

    /** Read this entity's own fields back from world storage. */
    default void loadData(DataIn in) {}

    /**
     * The entity was damaged by {@code source}. Return whether the hit took
     * effect; defaults return {@code false}.
     */
    default boolean damaged(DamageSource source, float amount) { return false; }

    /**
     * The entity was interacted with, as {@code hand} of {@code player}. A result
     * different from {@link ActionResultType#PASS} claims the interaction.
     * Defaults return {@link ActionResultType#PASS}, declining.
     */
    default ActionResultType interacted(PlayerEntity player, Hand hand) { return ActionResultType.PASS; }
}
