// Stand-in for the host game (Minecraft 1.16.5): an open menu over inventories, written from the mod's calls alone.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public abstract class Container {
    private final @Nullable ContainerType<?> type;
    public final int containerId;

    protected Container(@Nullable ContainerType<?> type, int id) {
        this.type = type;
        this.containerId = id;
    }

    /** Whether the player may keep the menu open. */
    public abstract boolean func_75145_c(PlayerEntity player);

    /** The menu closes for the player. */
    public void func_75134_a(PlayerEntity player) {
    }

    /** Hands everything in the inventory back to the player and empties it. */
    protected void func_193327_a(PlayerEntity player, World level, IInventory inventory) {
        // Items are always handed back here; the game drops them in the world when the player is
        // dead or has left.
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            player.field_71071_by.func_191975_a(level, inventory.func_70304_b(slot));
        }
    }
}
