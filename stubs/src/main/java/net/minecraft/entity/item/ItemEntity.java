// Stand-in for the host game (Minecraft 1.16.5): a stack lying in the world, written from the mod's calls alone.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>func_220322_a(ItemEntity::new, EntityClassification.MISC)
            .func_220321_a(0.25F, 0.25F).func_206830_a("item");

    private ItemStack item = ItemStack.field_190927_a;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, World level) {
        super(type, level);
    }

    public ItemEntity(World level, double x, double y, double z, ItemStack item) {
        // No random spin or toss is given here, unlike the game's dropped item.
        this(TYPE, level);
        func_70107_b(x, y, z);
        this.item = item;
    }

    /** The stack. */
    public ItemStack stack() {
        return item;
    }

    /** Players cannot pick the stack up for the next 10 ticks. */
    public void func_174869_p() {
        this.pickupDelay = 10;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }

    @Override
    protected void func_70088_a() {
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
        if (tag.func_74781_a("Item") instanceof CompoundNBT saved) {
            item = ItemStack.func_199557_a(saved);
        }
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
        if (!item.func_190926_b()) {
            tag.func_218657_a("Item", item.func_77955_b(new CompoundNBT()));
        }
    }

    /** Nothing is sent: there is no network here. */
    @Override
    public @Nullable IPacket<?> func_213297_N() {
        return null;
    }
}
