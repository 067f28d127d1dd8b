// Stand-in for the host game (Minecraft 1.16.5): two inventories seen as one, written from the mod's calls alone.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/**
 * Only counts slots, reads, takes, removes and sets items, marks changes and clears, whereas the
 * game's class also answers emptiness, the stack limit and whether a player may use it, and passes
 * on open and close calls.
 */
public class DoubleSidedInventory implements IInventory {
    private final IInventory first;
    private final IInventory second;

    public DoubleSidedInventory(IInventory first, IInventory second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int func_70302_i_() {
        return first.func_70302_i_() + second.func_70302_i_();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot < first.func_70302_i_() ? first.func_70301_a(slot) : second.func_70301_a(slot - first.func_70302_i_());
    }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        return slot < first.func_70302_i_() ? first.func_70298_a(slot, count) : second.func_70298_a(slot - first.func_70302_i_(), count);
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        return slot < first.func_70302_i_() ? first.func_70304_b(slot) : second.func_70304_b(slot - first.func_70302_i_());
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        if (slot < first.func_70302_i_()) {
            first.func_70299_a(slot, stack);
        } else {
            second.func_70299_a(slot - first.func_70302_i_(), stack);
        }
    }

    @Override
    public void func_70296_d() {
        first.func_70296_d();
        second.func_70296_d();
    }

    @Override
    public void func_174888_l() {
        first.func_174888_l();
        second.func_174888_l();
    }
}
