// Stand-in for the host game (Minecraft 1.16.5): a player using an item on a block, written from the mod's calls alone.
package net.minecraft.item;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public class ItemUseContext {
    private final World level;
    private final @Nullable PlayerEntity player;
    private final Hand hand;
    private final ItemStack stack;
    private final BlockRayTraceResult hit;

    public ItemUseContext(PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        this(player.field_70170_p, player, hand, player.func_184586_b(hand), hit);
    }

    protected ItemUseContext(World level, @Nullable PlayerEntity player, Hand hand, ItemStack stack, BlockRayTraceResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    Hand hand() {
        return hand;
    }

    BlockRayTraceResult hit() {
        return hit;
    }

    public World func_195991_k() {
        return level;
    }

    public @Nullable PlayerEntity func_195999_j() {
        return player;
    }

    public ItemStack func_195996_i() {
        return stack;
    }

    /** The clicked block. */
    public BlockPos func_195995_a() {
        return hit.pos();
    }

    /** The clicked face. */
    public Direction func_196000_l() {
        return hit.direction();
    }

    /** The horizontal side the player looks towards (north when there is no player). */
    public Direction func_195992_f() {
        return player == null ? Direction.NORTH : facing(player.field_70177_z);
    }

    /** The player's yaw, 0 without a player. */
    public float func_195990_h() {
        return player == null ? 0.0F : player.field_70177_z;
    }

    /** Yaw 0 looks south, 90 west, 180 north, 270 east. */
    static Direction facing(float yaw) {
        int quarter = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
