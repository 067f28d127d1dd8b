// Stand-in for the host game (Minecraft 1.16.5): the menu of a chest-like inventory, written from the mod's calls alone.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.IInventory;

public class ChestContainer extends Container {
    private final IInventory container;
    private final int rows;

    public ChestContainer(ContainerType<?> type, int id, PlayerInventory playerInventory, IInventory container, int rows) {
        super(type, id);
        this.container = container;
        this.rows = rows;
    }

    /** The inventory shown. */
    public IInventory container() {
        return container;
    }

    @Override
    public boolean func_75145_c(PlayerEntity player) {
        // Always true here; the game's chest menu asks the shown inventory.
        return true;
    }
}
