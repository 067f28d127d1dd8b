package telretra.compat.world;

import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Entity removal with an optional follow-up hook, and level accessors.
 */
public final class Levels {
    private static volatile Consumer<Entity> afterRemoval;

    private Levels() {}

    /**
     * Registers a hook that receives every entity removed through {@link #discard}.
     */
    public static void setAfterRemoval(Consumer<Entity> hook) {
        // Replaces any previous hook. Setting null makes discard skip the hook.
        afterRemoval = hook;
    }

    /**
     * Removes the entity, then passes it to the registered hook, if any.
     */
    public static void discard(Entity entity) {
        // Removal happens before the hook runs.
        entity.func_70106_y();
        // The volatile field is read once, so a hook replaced concurrently cannot turn null
        // between the check and the call.
        Consumer<Entity> hook = afterRemoval;
        if (hook != null) hook.accept(entity);
    }

    /** The level the entity is in. */
    public static World of(Entity entity) {
        return entity.field_70170_p;
    }

    /** The player's server level. */
    public static ServerWorld of(ServerPlayerEntity player) {
        return player.func_71121_q();
    }
}
