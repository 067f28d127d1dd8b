// Stand-in for the host game (Minecraft 1.16.5): the data a block keeps in the world, written from the mod's calls alone.
package net.minecraft.tileentity;

import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public abstract class TileEntity {
    private final TileEntityType<?> type;
    protected @Nullable World field_145850_b;
    protected BlockPos field_174879_c = BlockPos.field_177992_a;
    protected boolean removed;

    public TileEntity(TileEntityType<?> type) {
        this.type = type;
    }

    public @Nullable World func_145831_w() {
        return field_145850_b;
    }

    public BlockPos func_174877_v() {
        return field_174879_c;
    }

    public TileEntityType<?> type() {
        return type;
    }

    /** Places the tile entity in a level, at a position. */
    public void setLevelAndPosition(World level, BlockPos pos) {
        this.field_145850_b = level;
        this.field_174879_c = pos.func_185334_h();
    }

    /** The state of the block this tile entity belongs to (air when it is in no level). */
    public BlockState func_195044_w() {
        // Looks the state up on every call and gives air without a level; the game's caches the
        // state and needs a level.
        return field_145850_b == null ? Blocks.field_150350_a.func_176223_P() : field_145850_b.func_180495_p(field_174879_c);
    }

    /** Marks the tile entity as changed, so its level saves it. */
    public void func_70296_d() {
    }

    /** Reads the position; subclasses read their own data after calling this. */
    public void func_230337_a_(BlockState state, CompoundNBT tag) {
        // Keeps the old position unless all three keys are present, where the game reads x, y and
        // z unconditionally.
        if (tag.func_74764_b("x") && tag.func_74764_b("y") && tag.func_74764_b("z")) {
            this.field_174879_c = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        }
    }

    /** Writes the type id and the position into the tag and returns it. */
    public CompoundNBT func_189515_b(CompoundNBT tag) {
        ResourceLocation id = type.getRegistryName();
        // A type without an id writes no id here, while the game throws for it.
        if (id != null) {
            tag.func_218657_a("id", StringNBT.of(id.toString()));
        }
        tag.func_218657_a("x", IntNBT.of(field_174879_c.func_177958_n()));
        tag.func_218657_a("y", IntNBT.of(field_174879_c.func_177956_o()));
        tag.func_218657_a("z", IntNBT.of(field_174879_c.func_177952_p()));
        return tag;
    }

    /** The tag sent to clients when the chunk is sent. */
    public CompoundNBT func_189517_E_() {
        return func_189515_b(new CompoundNBT());
    }

    /** The packet sent to clients when the block updates; none by default. */
    public @Nullable SUpdateTileEntityPacket func_189518_D_() {
        return null;
    }

    /** Applies an update tag received from the server. */
    public void handleUpdateTag(BlockState state, CompoundNBT tag) {
        func_230337_a_(state, tag);
    }

    /** Applies an update packet received from the server; nothing by default. */
    public void onDataPacket(NetworkManager connection, SUpdateTileEntityPacket packet) {
    }

    /** Marks the tile entity removed from its level. */
    public void setRemoved() {
        this.removed = true;
    }

    /** Marks the tile entity valid again, when it is added to a level. */
    public void func_145829_t() {
        this.removed = false;
    }
}
