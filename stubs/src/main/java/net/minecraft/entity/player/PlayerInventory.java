// Stand-in for the host game (Minecraft 1.16.5): a player's own slots, written from the mod's calls alone.
package net.minecraft.entity.player;

import net.minecraft.entity.item.ItemEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

import java.util.Objects;

/** 36 main slots (the first nine the hotbar), then the off hand. */
public class PlayerInventory implements IInventory {
    private static final int MAIN = 36;

    private final PlayerEntity player;
    /**
     * No armour slots here, unlike the game's 41-slot inventory.
     */
    private final NonNullList<ItemStack> items = NonNullList.func_191197_a(MAIN + 1, ItemStack.field_190927_a);
    /** The selected hotbar slot. */
    public int selected;

    public PlayerInventory(PlayerEntity player) {
        this.player = player;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack selected() {
        return items.get(selected);
    }

    /** The stack in the off hand. */
    public ItemStack offhand() {
        return items.get(MAIN);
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
        return stack.func_190926_b() || count <= 0 ? ItemStack.field_190927_a : stack.func_77979_a(count);
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = func_70301_a(slot);
        if (!stack.func_190926_b()) {
            items.set(slot, ItemStack.field_190927_a);
        }
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /**
     * Does nothing here, while the game's counts each change.
     */
    @Override
    public void func_70296_d() {
    }

    @Override
    public void func_174888_l() {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.field_190927_a);
        }
    }

    /** Puts the stack into the main slots, topping up like stacks first; what does not fit drops at the player. */
    public void func_191975_a(World level, ItemStack stack) {
        // The given stack is copied, never shrunk, while the game splits it down to empty, tries
        // the held and off-hand stacks first and acts only on the server.
        int left = stack.func_190916_E();
        for (int slot = 0; slot < MAIN && left > 0; slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.func_190926_b() && existing.func_77973_b() == stack.func_77973_b()
                    && Objects.equals(existing.func_77978_p(), stack.func_77978_p())) {
                int moved = Math.min(left, existing.func_77976_d() - existing.func_190916_E());
                if (moved > 0) {
                    existing.func_190917_f(moved);
                    left -= moved;
                }
            }
        }
        for (int slot = 0; slot < MAIN && left > 0; slot++) {
            if (items.get(slot).func_190926_b()) {
                ItemStack placed = stack.func_77946_l();
                placed.func_190920_e(Math.min(left, stack.func_77976_d()));
                items.set(slot, placed);
                left -= placed.func_190916_E();
            }
        }
        if (left > 0) {
            ItemStack rest = stack.func_77946_l();
            rest.func_190920_e(left);
            level.func_217376_c(new ItemEntity(level, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), rest));
        }
    }
}
