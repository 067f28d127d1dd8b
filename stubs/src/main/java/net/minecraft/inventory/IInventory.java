// Stand-in for the host game (Minecraft 1.16.5): numbered item slots, written from the mod's calls alone.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public interface IInventory {
    int func_70302_i_();

    ItemStack func_70301_a(int slot);

    /** Takes up to {@code count} items out of the slot. */
    ItemStack func_70298_a(int slot, int count);

    /** Empties the slot and returns what it held. */
    ItemStack func_70304_b(int slot);

    void func_70299_a(int slot, ItemStack stack);

    void func_70296_d();

    void func_174888_l();
}
