// Stand-in for the host game (Minecraft 1.16.5): something that opens a named menu, written from the mod's calls alone.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

public interface INamedContainerProvider {
    ITextComponent func_145748_c_();

    /** The menu for the player, under the given window id. */
    @Nullable Container createMenu(int id, PlayerInventory inventory, PlayerEntity player);
}
