// Stand-in for the host game (Minecraft 1.16.5): makes a menu for a player, written from the mod's calls alone.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface IContainerProvider {
    @Nullable Container createMenu(int id, PlayerInventory inventory, PlayerEntity player);
}
