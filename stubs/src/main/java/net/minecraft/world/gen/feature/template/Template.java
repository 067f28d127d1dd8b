// Stand-in for the host game (Minecraft 1.16.5): a saved structure placed block by block, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.NumberNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.state.Property;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IServerWorld;

import org.jspecify.annotations.Nullable;

/**
 * The blocks of a structure file: a {@code palette} of states ({@code Name} and
 * {@code Properties}) and {@code blocks} ({@code pos}, {@code state} index into the palette,
 * optional tile entity {@code nbt}). Entities in the file are not placed.
 */
public class Template {
    private static final ResourceLocation STRUCTURE_VOID = new ResourceLocation("minecraft", "structure_void");

    private final List<BlockInfo> blocks = new ArrayList<>();

    /** One block of the template, at a position relative to its corner. */
    public record BlockInfo(BlockPos pos, BlockState state, @Nullable CompoundNBT nbt) {
    }

    /** Reads the template from a structure file's tag. */
    public void load(CompoundNBT tag) {
        blocks.clear();
        ListNBT palette = tag.func_150295_c("palette", 10);
        if (palette.isEmpty() && tag.func_150295_c("palettes", 9).size() > 0) {
            // The first of several palettes is always used; the game picks one at random through
            // the placement settings.
            palette = (ListNBT) tag.func_150295_c("palettes", 9).get(0);
        }
        List<@Nullable BlockState> states = new ArrayList<>();
        for (INBT entry : palette) {
            states.add(entry instanceof CompoundNBT state ? state(state) : null);
        }
        for (INBT entry : tag.func_150295_c("blocks", 10)) {
            if (!(entry instanceof CompoundNBT block)) {
                continue;
            }
            int index = block.getInt("state");
            BlockState state = index >= 0 && index < states.size() ? states.get(index) : null;
            if (state == null) {
                continue;
            }
            CompoundNBT nbt = block.func_74781_a("nbt") instanceof CompoundNBT data ? data : null;
            blocks.add(new BlockInfo(position(block.func_150295_c("pos", 3)), state, nbt));
        }
    }

    private static BlockPos position(ListNBT list) {
        if (list.size() < 3) {
            return BlockPos.field_177992_a;
        }
        return new BlockPos(number(list.get(0)), number(list.get(1)), number(list.get(2)));
    }

    private static int number(INBT value) {
        return value instanceof NumberNBT number ? number.intValue() : 0;
    }

    /** The state named in a palette entry; null for structure voids, which place nothing. */
    private static @Nullable BlockState state(CompoundNBT entry) {
        ResourceLocation name = new ResourceLocation(entry.getString("Name"));
        if (name.equals(STRUCTURE_VOID)) {
            return null;
        }
        Block block = Blocks.named(name);
        BlockState state = block.func_176223_P();
        if (entry.func_74781_a("Properties") instanceof CompoundNBT properties) {
            for (String key : properties.func_150296_c()) {
                Property<?> property = block.func_176194_O().func_185920_a(key);
                if (property != null && properties.func_74781_a(key) instanceof StringNBT value) {
                    state = with(state, property, value.value());
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.func_185929_b(value).map(parsed -> state.func_206870_a(property, parsed)).orElse(state);
    }

    /**
     * Places the template with its corner at {@code pos}: each block that the settings' processors
     * keep is set with the flags, and tile entities get their saved data. False when the template
     * holds no blocks.
     */
    public boolean func_237146_a_(IServerWorld level, BlockPos pos, BlockPos pivot, PlacementSettings settings, Random random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        for (BlockInfo original : blocks) {
            BlockInfo block = original;
            for (StructureProcessor processor : settings.processors()) {
                block = processor.process(block);
                if (block == null) {
                    break;
                }
            }
            if (block == null) {
                continue;
            }
            BlockPos at = pos.func_177982_a(block.pos().func_177958_n(), block.pos().func_177956_o(), block.pos().func_177952_p());
            // Unlike the game's placement, no rotation or mirror is applied, an existing tile
            // entity is not cleared first, and no neighbour shapes or fluids are updated
            // afterwards.
            level.func_180501_a(at, block.state(), flags);
            if (block.nbt() != null) {
                TileEntity tileEntity = level.func_175625_s(at);
                if (tileEntity != null) {
                    CompoundNBT data = block.nbt().func_74737_b();
                    data.func_218657_a("x", IntNBT.of(at.func_177958_n()));
                    data.func_218657_a("y", IntNBT.of(at.func_177956_o()));
                    data.func_218657_a("z", IntNBT.of(at.func_177952_p()));
                    tileEntity.func_230337_a_(block.state(), data);
                    tileEntity.func_70296_d();
                }
            }
        }
        return true;
    }
}
