// Stand-in for the host game (Minecraft 1.16.5): a plain inventory of a fixed size, written from the mod's calls alone.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public class Inventory implements IInventory {
    private final NonNullList<ItemStack> items;

    public Inventory(int size) {
        this.items = NonNullList.func_191197_a(size, ItemStack.field_190927_a);
    }

    @Override
    public int func_70302_i_() {
        return items.size();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.field_190927_a;
    }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = func_70301_a(slot);
        if (stack.func_190926_b() || count <= 0) {
            return ItemStack.field_190927_a;
        }
        ItemStack taken = stack.func_77979_a(count);
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = func_70301_a(slot);
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        items.set(slot, ItemStack.field_190927_a);
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        // A stack over the inventory's limit is stored as is here; the game's Inventory cuts it
        // down to that limit (64).
        items.set(slot, stack);
        func_70296_d();
    }

    /**
     * Does nothing here; the game's Inventory tells its registered change listeners.
     */
    @Override
    public void func_70296_d() {
    }

    @Override
    public void func_174888_l() {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.field_190927_a);
        }
        func_70296_d();
    }
}
